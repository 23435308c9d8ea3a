package com.paypal.merchant.sdk.a.d.thread;

import android.content.Context;

import com.paypal.merchant.sdk.currency.SdkLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The format for string storage is an array of json objects:
 * [{"key 0.1":"value 0.1",..., "key 0.n":"value 0.n"},..., {"key 1.1":"value 1.1",..., "key 1.m":"value 1.m"}]
 */
public class CalQueueStore {
    /**
     * Opens, reads and deletes the queue files in this app's private file storage, so file names
     * are plain names, not paths.
     */
    private Context context;

    /**
     * Null until setPrimaryFile runs; while null, writePrimary does nothing and readPrimary
     * returns null. The same holds for backupFile.
     */
    private String primaryFile;

    private String backupFile;

    public CalQueueStore(Context context) {
        this.context = context;
    }

    /**
     * Writes messages to the primary store queue.
     *
     * @param queue the data
     */
    public void writePrimary(Collection<CalMessage> queue) {
        if (primaryFile != null) {
            this.writeQueue(queue, primaryFile);
        }
    }

    /**
     * Write messages to the backup store file.
     *
     * @param queue the data
     */
    public void writeBackup(Collection<CalMessage> queue) {
        if (backupFile != null) {
            this.writeQueue(queue, backupFile);
        }
    }

    /**
     * Read messages from the primary store queue.
     *
     * @return the stored messages, or null if no primary file is set or reading failed
     */
    public Collection<CalMessage> readPrimary() {
        if (primaryFile != null) {
            return this.readQueue(primaryFile);
        }
        return null;
    }

    /**
     * Read messages from the backup store queue.
     *
     * @return the stored messages, or null if no backup file is set or reading failed
     */
    public Collection<CalMessage> readBackup() {
        if (backupFile != null) {
            return this.readQueue(backupFile);
        }
        return null;
    }

    /**
     * Deletes the existing data from the local storage for the primary file.
     *
     */
    public void clearPrimary() {
        if (primaryFile != null) {
            this.deleteQueueFile(primaryFile);
        }
    }

    /**
     * Delete messages from the backup store queue.
     *
     */
    public void clearBackup() {
        if (backupFile != null) {
            this.deleteQueueFile(backupFile);
        }
    }

    /**
     * Stores the contents of the queue to local storage.
     *
     * @param queue the data
     */
    private void writeQueue(Collection<CalMessage> queue, String fileNameToWrite) {
        // Each write replaces the whole file, because MODE_PRIVATE without MODE_APPEND truncates
        // it. The file then holds only the queue passed in.
        SdkLog.debug(CalLogger.logTag, String.format("flushQueueToBufferStream to %s", fileNameToWrite));
        try {
            SdkLog.debug(CalLogger.logTag, String.format("Creating buffered output stream to %s", fileNameToWrite));
            FileOutputStream fos = context.openFileOutput(fileNameToWrite, Context.MODE_PRIVATE);
            BufferedOutputStream bufferedOutput = new BufferedOutputStream(fos);
            // Builds the JSON array by hand. Two messages give "[{...},{...}]". An empty queue
            // gives "[]", which reads back as an empty list rather than null.
            StringBuilder backupRequests = new StringBuilder();
            backupRequests.append("[");
            for (Iterator<CalMessage> iterator = queue.iterator(); iterator.hasNext();) {
                CalMessage message = iterator.next();
                backupRequests.append(message.toJsonObject().toString());
                if (iterator.hasNext()) {
                    backupRequests.append(",");
                }
            }
            backupRequests.append("]");
            bufferedOutput.write(backupRequests.toString().getBytes());
            bufferedOutput.flush();
            bufferedOutput.close();
        } catch (Exception e) {
            // Any failure is logged and swallowed, so callers get no sign that the write failed.
            SdkLog.error(CalLogger.logTag, "Exception catched in flushQueueToBufferStream: " + e.toString());
        }
    }

    /**
     * Retrieves the stored data from the local storage for the given file.
     *
     * @param fileNameToRead the file to read
     * @return the stored messages, or null if reading failed
     */
    private List<CalMessage> readQueue(String fileNameToRead) {
        FileInputStream fis = null;
        List<CalMessage> queue = null;
        try {
            // A file that was never written, or was cleared, raises FileNotFoundException. That is
            // reported as null, just like unreadable content.
            fis = context.openFileInput(fileNameToRead);
            BufferedInputStream bufferedInput = new BufferedInputStream(fis);
            byte[] bytes = new byte[1024];
            StringBuilder results = new StringBuilder();
            int count;
            while ((count = bufferedInput.read(bytes)) != -1) {
                results.append(new String(bytes, 0, count));
            }
            String queueString = results.toString();
            SdkLog.debug(CalLogger.logTag, "READ JSON STRING FROM LOCAL STORAGE FOR " + fileNameToRead + ":" + queueString);
            // The whole file must be one JSON array. Anything else raises JSONException, and the
            // method returns null, never a partial list.
            JSONArray jArray = new JSONArray(queueString);
            queue = new ArrayList<CalMessage>();
            if (jArray != null) {
                // Every element must be a JSON object. A non-object element also throws,
                // discarding any messages parsed before it.
                for (int i = 0; i <= jArray.length() - 1; i++) {
                    JSONObject jObject = jArray.getJSONObject(i);
                    queue.add(new CalMessage(jObject));
                }
            }
        } catch (FileNotFoundException e) {
            queue = null;
            SdkLog.error(CalLogger.logTag, "FileNotFound exception catched in readQueueFromStream: " + e.toString());
        } catch (JSONException e) {
            SdkLog.error(CalLogger.logTag, "Json Exception catched in readQueueFromStream: " + e.toString());
            queue = null;
        } catch (IOException e) {
            SdkLog.error(CalLogger.logTag, "IOException Exception catched in readQueueFromStream: " + e.toString());
            queue = null;
        } finally {
            // Closing the file stream releases the file; the buffered wrapper holds no separate
            // resource.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    SdkLog.error(CalLogger.logTag, "IOException catched in closing FileInputStream: " + e.toString());
                }
            }
        }
        return queue;
    }

    /**
     * Deletes the existing data from the local storage for the given file.
     *
     */
    private void deleteQueueFile(String fileName) {
        // The boolean result of deleteFile is ignored, so deleting a file that does not exist
        // passes silently.
        context.deleteFile(fileName);
    }

    /**
     * @return the primaryFile
     */
    public String getPrimaryFile() {
        return primaryFile;
    }

    /**
     * Sets the location of the primary store queue.
     *
     * @param primaryFile
     *            the primaryFile to set
     */
    public void setPrimaryFile(String primaryFile) {
        this.primaryFile = primaryFile;
    }

    /**
     * @return the backupFile
     */
    public String getBackupFile() {
        return backupFile;
    }

    /**
     * Setting null turns off backup writes and makes readBackup return null.
     */
    public void setBackupFile(String backupFile) {
        this.backupFile = backupFile;
    }

}
