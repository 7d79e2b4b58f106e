/*
 * Central error handler that picks, by exception type, between showing the user a message and
 * reporting the error. Network failures become a connection dialog with an optional retry. A
 * LoginException logs the user out and opens the login screen, and a NotReportException shows its
 * message in a dialog. Everything else goes to the ACRA error reporter. Type tests match the exact
 * class of the exception or of its direct cause, and getLocation tags log lines with the calling
 * frame.
 */
package ru.pridelor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.acra.ACRA;

import ru.pridelor.api.ProfileApi;
import ru.pridelor.common.exceptions.LoginException;
import ru.pridelor.common.exceptions.NotReportException;
import ru.pridelor.common.exceptions.ShowInBrowserException;

public class AppLog {
    private static final String TAG = "ru.pridelor.AppLog";

    public static void e(Throwable ex) {
        e(null, ex, null);
    }

    public static void e(Context context, Throwable ex) {
        e(context, ex, null);
    }

    /**
     * The connection check runs first and ends handling when it applies. A null context is
     * replaced with the application instance only for that check; the login and dialog branches
     * get the context as passed. If the NotReportException dialog cannot be built or shown, the
     * exception is reported instead.
     */
    public static void e(Context context, final Throwable ex, final Runnable netExceptionAction) {
        if (tryShowNetException(context != null ? context : App.getInstance(), ex,
                netExceptionAction))
            return;
        if (isException(ex, LoginException.class)) {
            ProfileApi.clearCookies(App.getInstance());
            App.getInstance().doLoginChanged(false, "Гость");
            LoginActivity.startActivity(context, true);
        } else if (isException(ex, NotReportException.class)) {
            try {
                AlertDialog ad = new AlertDialog.Builder(context)
                        .setTitle("Ошибка")
                        .setMessage(ex.getMessage())
                        .setPositiveButton("ОК", null)
                        .create();
                ad.show();
            } catch (Throwable ignored) {
                ACRA.getErrorReporter().handleException(ex);
            }

        } else
            ACRA.getErrorReporter().handleException(ex);

    }

    /**
     * Returns false only when the exception maps to no connection message. Given
     * netExceptionAction, it adds a retry button that dismisses the dialog and runs it. If the
     * dialog itself throws, the caller location and exception are logged and true is still
     * returned, so e() does not report it.
     */
    private static boolean tryShowNetException(Context context, final Throwable ex, final Runnable netExceptionAction) {
        try {
            final String message = getLocalizedMessage(ex, null);
            if (message == null) return false;

            AlertDialog.Builder b = new AlertDialog.Builder(context)
                    .setTitle("Проверьте соединение")
                    .setMessage(message)
                    .setPositiveButton("ОК", null);

            if (netExceptionAction != null) {
                b.setNegativeButton("Повторить", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        netExceptionAction.run();
                    }
                });
            }
            b.create().show();
            return true;
        } catch (Throwable ignored) {
            Log.e(TAG, getLocation() + ex);
            return true;
        }
    }

    /**
     * The timeout test must precede the SocketException test, because a SocketException carrying
     * the ETIMEDOUT message counts as a timeout. Matching is by exact class, so a
     * ConnectException, though a SocketException subclass, reaches its own test. Returns
     * defaultMessage when nothing matches.
     */
    private static String getLocalizedMessage(Throwable ex, String defaultMessage) {
        if (isException(ex, ShowInBrowserException.class))
            return ex.getMessage();
        if (isHostUnavailableException(ex))
            return "Сервер недоступен или не отвечает";

        if (isTimeOutException(ex))
            return "Превышен таймаут ожидания";
        if (isException(ex, SocketException.class))
            return "Соединение разорвано";
        if (isException(ex, ConnectException.class))
            return "Отказано в соединении";

        return defaultMessage;
    }

    /**
     * Subclasses never match and only one cause level is examined: an IOException whose cause is a
     * LoginException matches LoginException, but one nested two levels deep does not.
     */
    static Boolean isException(Throwable ex, Class exception) {
        return isException(ex, false, exception);
    }

    private static Boolean isException(Throwable ex, Boolean isCause, Class exception) {
        if (ex == null) return false;

        return ex.getClass() == exception
                || !isCause && isException(ex.getCause(), true, exception);
    }

    private static Boolean isHostUnavailableException(Throwable ex) {
        return isHostUnavailableException(ex, false);
    }

    private static Boolean isHostUnavailableException(Throwable ex, Boolean isCause) {
        if (ex == null) return false;
        return ex.getClass() == UnknownHostException.class
                || !isCause && isHostUnavailableException(ex.getCause(), true);
    }

    private static Boolean isTimeOutException(Throwable ex) {
        return isTimeOutException(ex, false);
    }

    /**
     * A SocketTimeoutException, or a plain SocketException with exactly this message, counts as a
     * timeout, on ex or its direct cause.
     */
    private static Boolean isTimeOutException(Throwable ex, Boolean isCause) {
        if (ex == null) return false;
        return ex.getClass() == SocketTimeoutException.class ||
                ex.getClass() == SocketException.class
                        && "recvfrom failed: ETIMEDOUT (Connection timed out)".equals(ex.getMessage())
                || !isCause && isTimeOutException(ex.getCause(), true);
    }

    // Returns the first stack frame after the AppLog frames: the caller of AppLog
    private static String getLocation() {
        // startsWith also counts nested classes such as AppLog$1 as AppLog, so frames inside the
        // retry listener are skipped too.
        final String logClassName = AppLog.class.getName();
        final StackTraceElement[] trace = Thread.currentThread().getStackTrace();

        // Frames before the first AppLog frame are ignored, and frames whose class cannot be
        // loaded are skipped; the result is formatted as [class:method:line]: , or "[]: " when
        // nothing qualifies.
        boolean logFound = false;
        for (StackTraceElement element : trace) {
            try {
                if (logFound) {
                    if (!element.getClassName().startsWith(logClassName)) {
                        return "[" + getClassName(Class.forName(element.getClassName()))
                                + ":" + element.getMethodName()
                                + ":" + element.getLineNumber() + "]: ";
                    }
                } else if (element.getClassName().startsWith(logClassName)) {
                    logFound = true;
                }
            } catch (ClassNotFoundException ignored) {
            }
        }
        return "[]: ";
    }

    private static String getClassName(Class<?> clazz) {
        if (clazz != null) {
            if (!TextUtils.isEmpty(clazz.getName())) {
                return clazz.getName();
            }
            if (!TextUtils.isEmpty(clazz.getSimpleName())) {
                return clazz.getSimpleName();
            }

            return getClassName(clazz.getEnclosingClass());
        }

        return "";
    }

}
