/*
 * Turns DSA keys into Base64 text framed by certificate header and footer lines, and back again.
 * encode and exportKey write that text; importKey reads a whole stream into memory and hands it to
 * decode, which cuts out the body between the markers and rebuilds a public key from X.509 bytes
 * or a private key from PKCS#8 bytes. Any decoding failure is printed and becomes None.
 */
package org.fendato.aut

import java.io._
import java.nio.charset.StandardCharsets._
import java.security.spec.{PKCS8EncodedKeySpec, X509EncodedKeySpec}
import java.security.{Key, KeyFactory, PrivateKey, PublicKey}
import java.util.Base64
import scala.util.{Failure, Success, Try}

object PEM {
  val BEGIN_CERT: String = "-----BEGIN CERTIFICATE-----"
  val END_CERT: String = "-----END CERTIFICATE-----"
  val LINE_SEPARATOR: String = "\n"
  val PREFIX: String = BEGIN_CERT + LINE_SEPARATOR
  val SUFFIX: String = LINE_SEPARATOR + END_CERT

  def encode(key: Key): String = {
    // Wraps the body at 64 characters with "\n" between lines but none at the end, so SUFFIX
    // supplies the newline before the footer.
    val encoder: Base64.Encoder = Base64.getMimeEncoder(64, LINE_SEPARATOR.getBytes(UTF_8))
    val encodedCertText: String = encoder.encodeToString(key.getEncoded)
    PREFIX + encodedCertText + SUFFIX
  }

  def decode(data: String,
             isPublicKey: Boolean = true): Option[Key] = {
    val beginPos = data.indexOf(PREFIX) + PREFIX.length
    val endPos = data.indexOf(SUFFIX)
    // A missing header makes indexOf return -1 and beginPos PREFIX.length - 1; beginPos >= endPos
    // rejects a missing footer, an empty body, or a footer placed before the header.
    if ((beginPos < PREFIX.length) || (beginPos >= endPos)) None
    else {
      val encoded = data.substring(beginPos, endPos)
      Try {
        if (isPublicKey) getPublicKey(encoded)
        else getPrivateKey(encoded)
      } match {
        case Success(key) => Some(key)
        case Failure(x) =>
          println(x)
          None
      }
    }
  }

  def exportKey(key: Key,
                out: OutputStream): Unit = {
    out.write(encode(key).getBytes(UTF_8))
  }

  def importKey(in: InputStream,
                isPublicKey: Boolean = true): Option[Key] = {
    val baos = new ByteArrayOutputStream(4096)

    def impKey(in: InputStream,
               buffer: Array[Byte]): Unit = {
      val read = in.read(buffer)
      if (read > 0) {
        baos.write(buffer, 0, read)
        impKey(in, buffer)
      }
    }

    impKey(in, Array.ofDim[Byte](1024))

    PEM.decode(new String(baos.toByteArray, UTF_8), isPublicKey)
  }

  private def getPublicKey(data: String): PublicKey = {
    val encoded: Array[Byte] = Base64.getMimeDecoder.decode(data)
    KeyFactory.getInstance("DSA", "SUN")
      .generatePublic(new X509EncodedKeySpec(encoded))
  }

  private def getPrivateKey(data: String): PrivateKey = {
    val encoded: Array[Byte] = Base64.getMimeDecoder.decode(data)
    KeyFactory.getInstance("DSA", "SUN")
      .generatePrivate(new PKCS8EncodedKeySpec(encoded))
  }
}
