/*
 * Produces device identity and version strings. getDeviceCode hashes ANDROID_ID, a MAC address and
 * Build fields into a 16-character code. It stores the first result in SharedPreferences, so later
 * calls return the stored value. getMacAddress tries named network interfaces, then the other
 * interfaces, then sysfs address files, and uses a fixed fallback address if none of these gives
 * one.
 */
package com.example.zoushitu.util

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.io.BufferedReader
import java.io.FileReader
import java.net.NetworkInterface
import java.security.MessageDigest
import java.util.Locale

object DeviceUtil {

    /**
     * 设备ID。
     * 优先读取本地存储的ID，若无则保存生成的稳定编码（sha256(ANDROID_ID + MAC + Build信息)）。
     */
    fun getDeviceCode(context: Context): String {
        val sp = context.getSharedPreferences("device_prefs", Context.MODE_PRIVATE)

        // 1. 生成设备ID
        val newId = generateStableCode(context)

        // 2. 读本地存储
        val storedId = sp.getString("device_uuid", null)

        // 3. 无存储时存本地
        if (storedId == null) {
            // apply() writes asynchronously, and the new code is returned right away without
            // waiting for the write to finish.
            sp.edit().putString("device_uuid", newId).apply()
        }

        // 4. 优先用存储的
        return storedId ?: newId
    }

    /**
     * 核心生成逻辑（sha256 哈希，取前16位并转大写）
     */
    private fun generateStableCode(context: Context): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        val mac = getMacAddress()
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        val board = Build.BOARD
        // Joining the fields with | keeps their boundaries distinct in the hashed string, and
        // taking 16 of the 64 hex characters keeps 64 bits.
        return sha256("$androidId|$mac|$manufacturer|$model|$board")
            .take(16)
            .uppercase(Locale.ROOT)
    }

    // SHA-256 哈希（小写十六进制）
    fun sha256(input: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(input.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /**
     * 设备名称
     */
    fun getDeviceModel(): String {
        return "${Build.MANUFACTURER} ${Build.MODEL}"
    }

    fun getAndroidVersion(): String {
        return Build.VERSION.RELEASE
    }

    fun getAppVersion(context: Context): String {
        return try {
            // A null versionName and any lookup exception both give 1.0.
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "1.0"
        } catch (e: Exception) {
            "1.0"
        }
    }

    // MD5 哈希（小写十六进制）
    private fun md5(input: String): String {
        val bytes = MessageDigest.getInstance("MD5").digest(input.toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { "%02x".format(it) }
    }

    fun formatDeviceCode(code: String): String {
        // For example, ABCDEF1234567890 becomes ABC-DEF-12: only the first eight characters
        // appear, and codes shorter than ten characters are returned unchanged.
        if (code.length >= 10) {
            val part1 = code.substring(0, 3)
            val part2 = code.substring(3, 6)
            val part3 = code.substring(6, 8)
            return "$part1-$part2-$part3"
        } else {
            return code
        }
    }

    /**
     * 获取 Android 设备的 MAC 地址（去掉冒号）
     */
    fun getMacAddress(): String {
        // 尝试从 NetworkInterface 获取
        var mac: String? = null
        mac = tryGetMacFromNetworkInterface()
        // 尝试从系统文件读取
        if (mac == null) {
            mac = tryGetMacFromSystemFile()
        }
        // 如果都获取不到，返回默认值
        if (mac == null) {
            mac = "02:00:00:00:00:00"
        }
        // Colons are stripped, so interface results become twelve uppercase hex digits, while file
        // results keep the case found in the file.
        return mac.replace(":", "")
    }

    fun tryGetMacFromNetworkInterface(): String? {
        return try {
            val interfaces = NetworkInterface.getNetworkInterfaces() ?: return null

            // The preferred interface names are checked first. Any exception here ends the whole
            // method with null instead of moving on to the next interface.
            for (name in listOf("eth0", "wlan0", "eth1", "wlan1")) {
                val ni = NetworkInterface.getByName(name)
                val mac = ni?.hardwareAddress?.toMacString()
                if (!mac.isNullOrBlank() && mac != "02:00:00:00:00:00") {
                    return mac
                }
            }

            for (ni in interfaces) {
                // Otherwise the first non-loopback, non-virtual interface with a usable address
                // wins, in enumeration order.
                if (!ni.isLoopback && !ni.isVirtual) {
                    val mac = ni.hardwareAddress?.toMacString()
                    if (!mac.isNullOrBlank() && mac != "02:00:00:00:00:00") {
                        return mac
                    }
                }
            }
            null
        } catch (e: Exception) {
            null
        }
    }

    fun tryGetMacFromSystemFile(): String? {
        val addressFiles = listOf(
            "/sys/class/net/eth0/address",
            "/sys/class/net/wlan0/address",
            "/sys/class/net/eth1/address",
            "/sys/class/net/wifi/address"
        )

        for (filePath in addressFiles) {
            try {
                // Each file's failure is caught on its own, so a missing or unreadable file just
                // moves on to the next path.
                BufferedReader(FileReader(filePath)).use { reader ->
                    val mac = reader.readLine()?.trim()
                    if (!mac.isNullOrBlank() && mac != "00:00:00:00:00:00") {
                        return mac
                    }
                }
            } catch (e: Exception) {
                // continue
            }
        }
        return null
    }

    fun ByteArray.toMacString(): String {
        // %02X prints each byte as two uppercase hex digits, so the bytes 0x0A and 0xFF give
        // 0A:FF.
        return joinToString(":") { "%02X".format(it) }
    }
}
