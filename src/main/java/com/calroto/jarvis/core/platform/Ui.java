package com.calroto.jarvis.core.platform;

/** The platform's menus; nothing in this program opens one. */
public interface Ui {
}
