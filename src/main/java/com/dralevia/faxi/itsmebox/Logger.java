/*
 * Forwards each debug, info and error call unchanged to com.dralevia.faxi.log.Logger, so the
 * package logs through one package-private class.
 */
package com.dralevia.faxi.itsmebox;

/**
 * Convenience class for logging
 */
class Logger {
    public static void d(String tag, String message) {
		com.dralevia.faxi.log.Logger.d(tag, message);
	}

    public static void i(String tag, String message) {
		com.dralevia.faxi.log.Logger.i(tag, message);
	}

    public static void e(String tag, String message) {
		com.dralevia.faxi.log.Logger.e(tag, message);
	}

    public static void e(String tag, String message, Throwable throwable) {
		com.dralevia.faxi.log.Logger.e(tag, message, throwable);
	}

}
