/*
 * Round-trips generated DSA keys through PEM text and through streams. It also checks that base64
 * with no surrounding frame lines decodes to None.
 */
package org.fendato.aut

import java.io.{ByteArrayInputStream, ByteArrayOutputStream}
import java.security.KeyPairGenerator

import org.junit.Assert._
import org.junit.Test

class PEMTest {
  @Test def dsaKeysRoundTripThroughTextAndStreams(): Unit = {
    val pair = KeyPairGenerator.getInstance("DSA").generateKeyPair()
    // Decoding a private key needs isPublicKey = false.
    assertEquals(Some(pair.getPrivate), PEM.decode(PEM.encode(pair.getPrivate), isPublicKey = false))
    val out = new ByteArrayOutputStream()
    PEM.exportKey(pair.getPublic, out)
    assertEquals(Some(pair.getPublic), PEM.importKey(new ByteArrayInputStream(out.toByteArray)))
  }

  @Test def decodeWithoutTheFrameGivesNone(): Unit = {
    // The input has no BEGIN or END lines, so decode must return None instead of throwing.
    assertEquals(None, PEM.decode("MIIBtzCCASwGByqGSM44BAEwggEfAoGBAP1/U4Ed"))
  }
}
