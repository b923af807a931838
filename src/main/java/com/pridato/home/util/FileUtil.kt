/*
 * Manages text files in the app's internal files directory and, when external storage is mounted,
 * a folder there. writeHtmlData reads a whole stream and compares it with the cached file for the
 * given path. It rewrites that file only when the content differs. Reading goes through
 * readData(File), then readDataStream, then readData(InputStream). The createFile overloads make
 * sure the directory and the file exist before returning them. Every member is static in the
 * companion with @JvmStatic, so Java callers can write FileUtil.method(), and the only shared
 * values are the two fixed folder names.
 */
package com.pridato.home.util

import android.os.Environment
import com.pridato.home.base.MainApplication
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter

class FileUtil {
    companion object {
        /**
         * Both folder names begin with the separator so createFile can append them straight to
         * filesDir's absolute path, giving for example ".../files/html".
         */
        private val HTML_PATH = File.separator + "html"
        private val DATA_PATH = File.separator + "data"

        /**
         * 文件夹名称
         */
        @JvmStatic
        fun dataPath(): String {
            return DATA_PATH
        }

        /**
         * 将输入流内容与本地缓存比较，不同则写入缓存文件，返回是否相同
         */
        @JvmStatic
        @Throws(IOException::class)
        fun writeHtmlData(inputStream: InputStream, path: String): Boolean {

            // The cache file is created if it is missing, so on a first call old_data is "" and
            // any non-empty page counts as changed and gets written.
            val file = cacheHtmlDataFile(path)
            if (0.equals(file.length())) {

            }

            //将本地文件数据提取出来
            val old_data = readData(file)

            //将输入流里面的数据提取出来，存放到字符串中
            val byte = ByteArrayOutputStream()
            // The stream is read in 2048-byte chunks, and only len bytes are copied each time; a
            // 5000-byte page takes reads of 2048, 2048 and 904 bytes before read returns -1.
            val buffer = ByteArray(2048)
            var len = 0
            while (true) {
                len = inputStream.read(buffer, 0, buffer.size)
                if (len == -1)
                    break
                byte.write(buffer, 0, len)        //把buffer中存储的数据写到    输出流中
            }
            // The bytes are decoded with the platform default charset. The caller's stream is
            // closed here, so callers must not reuse it.
            val new_data = String(byte.toByteArray())
            byte.close()
            inputStream.close()

            LogUtil.d("cache data: ->")
            LogUtil.d(old_data)
            LogUtil.d(new_data)
            // The comparison is against the whole content, not a hash. readData
            // keeps line breaks, so an unchanged page equals its cached copy and is not rewritten.
            var is_equal: Boolean = if (old_data.equals(new_data)) {
                true
            } else {
                false
            }
            if (!is_equal) {
                //写入文本
                writeData(new_data, file)
            }
            // True means the cache already matched; false means a rewrite was attempted.
            return is_equal
        }

        /**
         * FileOutputStream(file) truncates the file, so the string replaces the old content rather
         * than being appended. Errors are logged and reported as false instead of being thrown.
         */
        @JvmStatic
        fun writeData(inputString: String, file: File): Boolean {
            var writer: OutputStreamWriter? = null
            var is_success: Boolean = false
            try {
                writer = OutputStreamWriter(FileOutputStream(file), "UTF-8")
                try {
                    //BufferedWriter缓冲流写入文件
                    val bw = BufferedWriter(writer)
                    //文件写入内容
                    bw.write(inputString)
                    // Closing the BufferedWriter flushes its buffered characters to the file;
                    // before that the text may still be in memory.
                    bw.close()
                    is_success = true
                    LogUtil.e("写入文件成功")
                    return true
                } catch (e: Exception) {
                    e.printStackTrace()
                    LogUtil.e("写入文件内容操作出错")
                    return false
                } finally {
                    writer.close()

                }

            } catch (e: Exception) {
                e.printStackTrace()
                LogUtil.e("写入文件内容操作出错")
                return is_success
            }
        }

        /**
         * 获取用于存储网页数据的文本文件
         */
        @JvmStatic
        fun cacheHtmlDataFile(path: String): File {
            // Each page's cache file is named by path.md5() plus ".html" inside the html folder.
            return createFile("${path.md5()}.html", HTML_PATH)
        }

        /**
         * 在内置存储空间(手机内置存储(data/data/your_package_name/files目录 ))
         * 创建存储文件夹 并在子文件夹下创建文件
         */
        @JvmStatic
        fun createFile(fileName: String, path: String = DATA_PATH): File {
            //获取文件路径
            val filePath = MainApplication.getContext().filesDir.absolutePath + path
            //生成filePath路径的目录(mkdirs()，创建此抽象路径名指定的目录，包括所有必须但不存在的父目录)
            val pathFile = File(filePath)
            // mkdirs also creates any missing parent directories; its boolean result is not
            // checked.
            if (!pathFile.exists()) {
                pathFile.mkdirs()
            }
            //在filePath中生成fileName名字的文件
            val targetFile = File(pathFile.absolutePath, fileName)
            //如果targetFile不存在则创建
            if (!targetFile.exists()) {
                // createNewFile can throw IOException. An existing file is returned as it is, with
                // its content kept.
                targetFile.createNewFile()
            }
            return targetFile
        }

        /**
         * This overload takes the directory as a File instead of a path relative to filesDir, and
         * it declares IOException for Java callers because createNewFile can throw.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun createFile(fileName: String, file: File): File {
            //生成file目录，并在其中生成fileName名字的文件
            if (!file.exists()) {
                file.mkdirs()
            }
            val targetFile = File(file.absolutePath, fileName)
            //如果targetFile不存在则创建
            if (!targetFile.exists()) {
                targetFile.createNewFile()
            }
            return targetFile
        }

        /**
         * 从指定的文本文件中读取内容
         */
        @JvmStatic
        fun readData(file: File): String {
            // A zero-length file returns "" without opening a stream.
            if (0.toLong().equals(file.length())) {
                return ""
            }
            // If the file cannot be opened, readDataStream returns null, which the InputStream
            // overload turns into "".
            return readData(readDataStream(file))
        }

        /**
         * 从输入流读取文件内容
         */
        @JvmStatic
        fun readData(inputStream: InputStream?): String {
            if (null == inputStream) {
                return ""
            }
            // result stays "" when reading fails, so writeHtmlData treats a read error like an
            // empty cache and rewrites the file.
            var result: String = ""
            try {
                // Uses the default charset. Line terminators are kept, so the text reads back as
                // it was written.
                val inputR = InputStreamReader(inputStream)
                val reader = BufferedReader(inputR)
                result = reader.readText()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // The stream is closed in every case, including after an exception.
                inputStream.close()
            }
            return result
        }

        /**
         * 创建出可用于读取文本内容的输入流
         */
        @JvmStatic
        fun readDataStream(file: File): InputStream? {
            try {
                // FileNotFoundException is swallowed, and the caller gets null instead.
                return FileInputStream(file)
            } catch (e: FileNotFoundException) {
            }
            return null
        }

        /**
         * 获取外存根目录路径
         */
        @JvmStatic
        fun sdCardRootPath(): File? {
            val state = Environment.getExternalStorageState()
            // Returns null unless the state is exactly MEDIA_MOUNTED, so read-only media are
            // excluded as well.
            if (state == null || Environment.MEDIA_MOUNTED != state) {
                return null
            }
            // Creates the fixed subfolder under the external storage root on first use.
            val rootPath = File(Environment.getExternalStorageDirectory(), "com.pridato")
            if (!rootPath.exists()) {
                rootPath.mkdirs()
            }
            return rootPath
        }

        /**
         * 获取外存文件路径
         */
        @JvmStatic
        fun sdCardFilePath(): File? {
            // Adds the "file" subfolder under that root. A null root, meaning no usable external
            // storage, gives null here too.
            val rootPath = sdCardRootPath()
            rootPath?.let {
                val filePath = File(it, "file")
                if (!filePath.exists()) {
                    filePath.mkdirs()
                }
                return filePath
            }
            return null
        }
    }

}
