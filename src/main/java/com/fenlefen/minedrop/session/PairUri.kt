package com.fenlefen.minedrop.session

import java.nio.charset.CharacterCodingException
import java.util.Arrays
import kotlin.io.encoding.Base64

/**
 * The `minedrop://pair` deep link.
 *
 * Fields: `v` (must be "1"), `h` (host, percent-encoded),
 * `p` (TCP port), `s` (the 32-byte PSK, base64url no-padding), `n`
 * (network name, percent-encoded). Parse failures are reported as distinct
 * [PairUriException] subclasses.
 */
public class PairUri(
    public val host: String,
    public val port: Int,
    psk: ByteArray,
    public val name: String,
) {
  /**
   * Defensive copy: later changes to the caller's array never reach the stored key.
   */
  private val key: ByteArray = psk.copyOf()

  /** A copy of the 32-byte channel PSK. */
  public val psk: ByteArray
    get() = key.copyOf()

  init {
    if (host.isEmpty() || host.any { it.isWhitespace() || it.isISOControl() }) throw BadHost()

    if (port !in 1..65535) throw BadPort()

    if (key.size != 32) throw BadPsk()
  }

  /** The `minedrop://pair` URI for this pairing. */
  public fun build(): String =
      "minedrop://pair" +
          "?v=1" +
          "&h=${encode(host)}" +
          "&p=$port" +
          "&s=${base64.encode(key)}" +
          "&n=${encode(name)}"

  /**
   * The key is left out so logging a PairUri doesn't expose the PSK.
   */
  override fun toString(): String = "PairUri(host=$host, port=$port, key=redacted)"

  override fun equals(other: Any?): Boolean =
      other is PairUri &&
          host == other.host &&
          port == other.port &&
          key.contentEquals(other.key) &&
          name == other.name

  /**
   * Uses the key's content hash, matching equals' contentEquals.
   */
  override fun hashCode(): Int = ((host.hashCode() * 31 + port) * 31 + key.contentHashCode()) * 31 + name.hashCode()

  public companion object {
    // Unpadded URL-safe alphabet: the only spelling accepted or emitted.

    private val base64 = Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT)

    /**
     * Parses a `minedrop://pair` URI into its pairing data. Rejects duplicate keys,
     * fragments, non-canonical Base64, unsafe hosts, and invalid ports; host and
     * network name must be UTF-8 after percent-decoding.
     */
    public fun parse(uri: String): PairUri {
      if (!uri.startsWith("minedrop://pair?") || '#' in uri) throw BadUri()

      val parameters = LinkedHashMap<String, String>()
      for (field in uri.substringAfter('?').split('&')) {
        val separator = field.indexOf('=')
        // Rejects a field with no '=' or an empty name, such as "=1" or "v".
        if (separator < 1) throw BadUri()
        // A repeated name, such as two "h" fields, is rejected; unrecognized names are kept and
        // ignored.
        if (parameters.put(field.substring(0, separator), field.substring(separator + 1)) != null) {
          throw BadUri()
        }
      }
      fun required(key: String): String = parameters[key] ?: throw MissingParam(key)

      val version = required("v")
      if (version != "1") throw BadVersion()

      val host =
          try {
            // Decoding errors in the host surface as BadHost; the name's surface as BadUri.
            decode(required("h"))
          } catch (e: BadUri) {
            throw BadHost()
          }
      // Only parsed here; the 1..65535 range is enforced by the constructor.
      val port = required("p").toIntOrNull() ?: throw BadPort()

      val encodedKey = required("s")
      // 32 bytes in unpadded base64 is exactly 43 characters (256 bits / 6, rounded up).
      if (
          encodedKey.length != 43 ||
              !encodedKey.all { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it == '-' || it == '_' }
      ) {
        throw BadPsk()
      }
      val key =
          try {
            base64.decode(encodedKey)
          } catch (e: IllegalArgumentException) {
            throw BadPsk()
          }
      // 43 characters carry 258 bits; re-encoding rejects keys whose 2 spare bits are non-zero.
      if (base64.encode(key) != encodedKey) throw BadPsk()

      return PairUri(host, port, key, decode(required("n")))
    }

    internal fun encode(value: String): String = buildString {
      val hexDigits = "0123456789ABCDEF"
      // Works on UTF-8 bytes: "é" becomes "%C3%A9", a space "%20".
      for (byte in value.encodeToByteArray()) {
        val ch = (byte.toInt() and 0xFF).toChar()
        if (ch in 'A'..'Z' || ch in 'a'..'z' || ch in '0'..'9' || ch in "-._~") {
          append(ch)
        } else {
          val unsigned = byte.toInt() and 0xFF
          append('%')
          append(hexDigits[unsigned ushr 4])
          append(hexDigits[unsigned and 0x0F])
        }
      }
    }

    /** Percent-decodes and validates UTF-8. */
    internal fun decode(value: String): String {
      val bytes = value.encodeToByteArray()
      val decoded = ByteArray(bytes.size)
      var source = 0
      var target = 0
      while (source < bytes.size) {
        if (bytes[source].toInt().toChar() != '%') {
          decoded[target++] = bytes[source++]
          continue
        }
        // A '%' needs two following hex digits; "%4" at the end is rejected.
        if (source + 2 >= bytes.size) throw BadUri()
        val high = bytes[source + 1].toInt().toChar().digitToIntOrNull(16) ?: throw BadUri()
        val low = bytes[source + 2].toInt().toChar().digitToIntOrNull(16) ?: throw BadUri()
        decoded[target++] = (high * 16 + low).toByte()
        source += 3
      }
      return try {
        // Output never exceeds the input length; only the first target bytes are filled.
        decoded.decodeToString(0, target, throwOnInvalidSequence = true)
      } catch (e: CharacterCodingException) {
        throw BadUri()
      }
    }
  }
}
