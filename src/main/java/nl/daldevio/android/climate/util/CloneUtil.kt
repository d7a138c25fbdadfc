/*
 * Deep-copies a Serializable object by writing it with Java serialization into a byte array and
 * reading a separate object graph back, returning null if either step fails.
 */
package nl.daldevio.android.climate.util

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

class CloneUtil {

    companion object {
        fun <T : Serializable> deepClone(input: T): T? {
            var clone: T?

            try {
                val byteArrayOutputStream = ByteArrayOutputStream()
                val out = ObjectOutputStream(byteArrayOutputStream)
                out.writeObject(input)
                // Closing flushes the buffered object data before toByteArray reads it.
                out.close()

                val inputStream = ByteArrayInputStream(byteArrayOutputStream.toByteArray())
                val objectInputStream = ObjectInputStream(inputStream)
                // The unchecked cast is not checked at runtime because of erasure; any failure
                // while writing or reading, such as a non-serializable field, is caught below and
                // yields null.
                clone = objectInputStream.readObject() as T
                objectInputStream.close()
            }
            catch (e: Exception) {
                e.printStackTrace()
                clone = null
            }
            return (clone)
        }
    }
}
