package com.wellevel.kvk.utilities;

import com.wellevel.kvk.model.User;
import com.wellevel.kvk.task.SendLogMessage;

public class Log
{
    private static final String TAG = "KV Kortrijk Pronostiek";

    /**
     * Logs a message as an error and sends it through a SendLogMessage task
     * @param message The message to log
     * @param user The user the message is sent for
     */
    public static void s(String message, User user)
    {
        // android.util.Log is written fully qualified because this class is also named Log.
        android.util.Log.e(Log.TAG, message);
        new SendLogMessage(user).execute(message);
    }
}
