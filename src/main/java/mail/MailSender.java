package mail;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;

/**
 * The app's own log (logcat): read it for the error log upload, the sync log and crash reports,
 * clear it after it was stored, or send it by e-mail with the database backup attached.
 */
public class MailSender {

    /** At most this many characters of the log are kept (the newest ones). */
    private static final int MAX_LOG_LENGTH = 200000;

    private final Context context;
    /**
     * Caches the text after the first read until clear().
     */
    private String logCat = null;

    public MailSender(Context context) {
        this.context = context;
    }

    /** The log lines of this app written since the log was last cleared. */
    public String getLogCat() {
        // Later calls return the cached text, so lines logged after the first read are missing
        // until clear().
        if (logCat == null) {
            logCat = readLog();
        }
        return logCat;
    }

    /** Whether there is any log text. */
    public boolean hasData() {
        return getLogCat().length() > 0;
    }

    /** Empties the log, so that the next reading holds only newer lines. */
    public void clear() {
        try {
            // "-c" empties the log buffer. waitFor keeps a following read from still seeing the
            // old lines.
            Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-c"});
            process.waitFor();
        } catch (Exception ex) {
            Log.e("bau-mobil", "MailSender clear:" + ex.getMessage());
        }
        logCat = null;
    }

    /** Whether an e-mail app is installed. */
    public boolean isAvailable() {
        // A mailto SENDTO intent finds only e-mail apps. sendMail itself uses ACTION_SEND through
        // a chooser.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        PackageManager pm = context.getPackageManager();
        return pm != null && !pm.queryIntentActivities(intent, 0).isEmpty();
    }

    /** Opens the user's e-mail app with the log as text and the given file attached. */
    public void sendMail(String to, String subject, String text, URI attachment, String appVersion) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject + " " + appVersion);
        intent.putExtra(Intent.EXTRA_TEXT, text + "\n\n" + getLogCat());
        if (attachment != null) {
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(attachment.toString()));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        Intent chooser = Intent.createChooser(intent, subject);
        // Needed because the context need not be an activity.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    private String readLog() {
        StringBuilder log = new StringBuilder();
        try {
            // "-d" dumps the buffer and exits, so readLine reaches the end. "-v time" adds
            // timestamps.
            Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "time"});
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                log.append(line).append("\n");
                // Trims only once the text passes twice the limit, so old text is not cut on every
                // line. For example, at 400,001 characters the oldest 200,001 are dropped.
                if (log.length() > 2 * MAX_LOG_LENGTH) {
                    log.delete(0, log.length() - MAX_LOG_LENGTH);
                }
            }
            reader.close();
        } catch (Exception ex) {
            Log.e("bau-mobil", "MailSender read log:" + ex.getMessage());
        }
        // Keeps exactly the newest MAX_LOG_LENGTH characters, so the first line may start
        // mid-line.
        if (log.length() > MAX_LOG_LENGTH) {
            log.delete(0, log.length() - MAX_LOG_LENGTH);
        }
        return log.toString();
    }
}
