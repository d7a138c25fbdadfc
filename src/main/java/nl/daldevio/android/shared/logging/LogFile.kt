package nl.daldevio.android.shared.logging

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import nl.daldevio.android.shared.context.AppContext

/**
 * This class can be used to create a file to store logs, by appending lines at a time.
 * LogFiles are stored in [Context.getExternalFilesDir].
 *
 * By default this class has a maximum size in lines ([maxLines], defaults to 1000),
 * and every log line has a timestamp ([dateFormat], defaults to "yyyy-MM-dd HH:mm:ss").
 * Setting [maxLines] to 0 will not limit the amount of lines written.
 *
 * By default logs are written to [Log], see [androidLogLevel] and [customLogTag] for more info.
 *
 * Use [getContents], [getFile] or [getUri] to access the log file's content.
 *
 * @param maxLines Defaults to 1000; using 0 or a negative value will disable the limit
 * @param androidLogLevel When you create an instance with [create], this defaults to
 *  Log.DEBUG. If you set this to a different android "log level" (see android.util.Log or
 *  Kotlin's android.util.Log constants) the logged message will also be written to [Log]: if you
 *  explicitly set it to null, the messages won't be logged to [Log].
 *  Log levels include (from more to less verbose): Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN and
 *  Log.ERROR.
 * @param customLogTag If left null, will display as the file name when using [androidLogLevel],
 *  otherwise it will show the specified custom string.
 */
open class LogFile(
    val filename: String,
    private var maxLines: Int = 1000,
    private val dateFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()),
    private val androidLogLevel: Int? = Log.DEBUG,
    private val customLogTag: String? = null,
    context: Context = AppContext.appContext,
) {
    var prefix: String? = null
    private val logsDirectory = File(context.getExternalFilesDir(null), "logs")
    val file: File
    val uri: Uri

    /**
     * With no custom tag, a name like "app_log.txt" becomes "AppLogTxt": split on space, dot,
     * underscore and dash, then capitalize each part.
     */
    private val logTag = when {
        (customLogTag == null) -> {
            filename.split(" ", ".", "_", "-").joinToString("") { it.capitalize() }
        }
        else -> {
            customLogTag
        }
    }

    init {

        this.file = File(this.logsDirectory, this.filename)

        try {

            // A failure to create the directory or file is only logged here; the constructor still
            // goes on to build the uri.
            this.logsDirectory.mkdirs()
            this.file.createNewFile()
        } catch (eIOException: IOException) {
            Log.e(this.logTag, "Logging not available: $eIOException")
        }

        // This can throw if the file lies outside the paths set up for the FileProvider authority;
        // create catches that and returns null.
        this.uri = FileProvider.getUriForFile(context, AppContext.fileProviderAuthority, this.file)
    }

    /**
     * Prepends the date and time, and [linePrefix] if not null, to the logged [message]
     * when writing to the logfile.
     *
     * If [androidLogLevel] is not null, [message] will be logged via [Log.println].
     *
     * @param linePrefix Will only write if not null
     */
    fun log(message: String, linePrefix: String? = prefix) {
        // Trimming and appending read then rewrite the file, so they must not interleave between
        // threads using the same instance.
        synchronized(this) {

            this.androidLogLevel?.let {
                Log.println(it, this.logTag, message)
            }

            // File errors are swallowed, so a failed write never reaches the caller; the Log call
            // above has already happened by then.
            runCatching {
                removeExcessLines()
                write(
                    buildString {
                        append("[")
                        append(this@LogFile.dateFormat.format(Date()))
                        append("] ")
                        append(linePrefix ?: "")
                        append(message)
                        append("\n")
                    }
                )
            }
        }
    }

    private fun removeExcessLines() {
        // A maxLines of zero or less skips trimming, so the file grows without limit.
        maxLines.takeIf { it > 0 }?.let { maxLines ->

            val lines = readLines()
            if (lines.size >= maxLines) {
                // Example with maxLines 3: content "a\nb\n" reads as [a, b, ""], three entries, so
                // [b, ""] is kept and rewritten as "b\n". The new line then makes two lines. The
                // trailing empty entry keeps the final newline.
                val keptLines = lines.takeLast(maxLines - 1)
                // The file is deleted here and recreated by the appendText call that follows.
                truncate()
                write(keptLines.joinToString("\n"))
            }
        }
    }

    fun getContents(): String {
        return this.readLines().joinToString("\n")
    }

    fun truncate() : Boolean {
        return this.file.delete()
    }

    protected fun write(data: String) {
        this.file.appendText(data)
    }

    protected fun readLines() : List<String> {

        return try {
            // An unreadable or missing file yields an empty list instead of an error, so trimming
            // and getContents see no lines.
            file.bufferedReader().use { it.readText() }.lines()
        } catch (eIOException: IOException) {
            emptyList()
        }
    }

    companion object {

        /**
         * A utility repackaging of the [LogFile] constructor for use in classes that may not
         * (have yet) been able to pass a [Context] to this instance upon construction.
         * Returns `null` if the [LogFile] could not be created.
         */
        fun create(
            filename: String,
            maxLines: Int = 1000,
            dateFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()),
            androidLogLevel: Int = Log.DEBUG,
            customLogTag: String? = null,
            context: Context = AppContext.appContext,
        ): LogFile? {
            return try {
                // Any exception from the constructor, such as one from getUriForFile, turns into a
                // null result instead of propagating.
                LogFile(filename, maxLines, dateFormat, androidLogLevel, customLogTag, context)
            } catch (exception: Exception) {
                exception.printStackTrace()
                null
            }
        }
    }
}
