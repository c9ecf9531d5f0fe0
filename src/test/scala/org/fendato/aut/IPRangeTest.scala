/*
 * Exercises IPRange against a users.db file in a fresh JUnit temporary folder for each test. The
 * tests check that users survive reopening, that add, edit and delete change isAuthenticated as
 * expected, and that fromFile replaces existing users while toFile writes them out.
 */
package org.fendato.aut

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files

import org.junit.Assert._
import org.junit.rules.TemporaryFolder
import org.junit.{Rule, Test}

import scala.annotation.meta.getter
import scala.collection.JavaConverters._

class IPRangeTest {
  // The @getter meta-annotation puts @Rule on the generated accessor, which JUnit can see; the
  // backing field of a Scala val is private.
  @(Rule @getter) val folder = new TemporaryFolder()

  private def db = folder.getRoot.toPath.resolve("users.db").toString

  @Test def usersAreFoundAgainInTheDatabaseFile(): Unit = {
    val first = new IPRange(db)
    first.addUser("alice", "192\\.168\\..*")
    first.close()
    val again = new IPRange(db)
    assertEquals(Some("192\\.168\\..*"), again.getUser("alice"))
    assertTrue(again.isAuthenticated("192.168.4.2"))
    again.close()
  }

  @Test def editsAndDeletesReachIsAuthenticated(): Unit = {
    val ipRange = new IPRange(db)
    ipRange.addUser(" alice ", "192\\.168\\..* ")
    ipRange.editUser("bob", "10\\.0\\..*")
    ipRange.editUser("bob", "172\\.16\\..*")
    assertFalse(ipRange.isAuthenticated("10.0.0.1"))
    ipRange.deleteUser("alice")
    // Deleting an unknown user must not throw.
    ipRange.deleteUser("nobody")
    assertFalse(ipRange.isAuthenticated("192.168.0.1"))
    ipRange.addUser("carol", "172\\.16\\..*")
    ipRange.editUser("carol", "carol.local")
    assertTrue(ipRange.isAuthenticated("172.16.0.1"))
    ipRange.addUser("dave", "carol.local")
    // dave shares carol's range, so deleting dave must leave carol.local authenticated.
    ipRange.deleteUser("dave")
    assertTrue(ipRange.isAuthenticated("carol.local"))
    assertEquals(Map("bob" -> "172\\.16\\..*", "carol" -> "carol.local"), ipRange.listUsers())
    ipRange.close()
  }

  @Test def fromFileReplacesTheUsersAndToFileWritesThem(): Unit = {
    val old = new IPRange(db)
    old.addUser("carol", "carol.local")
    old.close()
    val in = folder.newFile("in.txt").toPath
    Files.write(in, "alice=192\\.168\\..*\n# not a user\nbob=10\\.0\\..*\n".getBytes(UTF_8))
    // carol, stored earlier in the same database, must be gone afterwards; the line starting with
    // # is not read as a user.
    val ipRange = IPRange.fromFile(in.toString, db)
    assertEquals(Map("alice" -> "192\\.168\\..*", "bob" -> "10\\.0\\..*"), ipRange.listUsers())

    val out = folder.newFile("out.txt").toPath
    // The file is filled with a line longer than the new content, so the check catches leftover
    // bytes from writing in place.
    Files.write(out, ("x" * 100 + "\n").getBytes(UTF_8))
    ipRange.toFile(out.toString)
    assertEquals(Seq("alice=192\\.168\\..*", "bob=10\\.0\\..*"), Files.readAllLines(out).asScala.sorted)
    ipRange.close()
  }
}
