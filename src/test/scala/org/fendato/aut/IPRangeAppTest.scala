/*
 * Drives IPRangeApp.main one option at a time and checks what it prints, capturing Scala Console
 * output. The single test runs the options in order against one shared database, so each assertion
 * depends on the users left by the steps before it. It starts and ends with --deleteAllUsers, so
 * users from earlier runs cannot affect it.
 */
package org.fendato.aut

import java.io.ByteArrayOutputStream

import org.junit.Assert._
import org.junit.Test

// Surefire runs in target/, so the program's iprange.db is made there.
class IPRangeAppTest {
  /**
   * Only output written through Scala's Console is captured, and it is decoded as UTF-8.
   */
  private def run(option: String): String = {
    val out = new ByteArrayOutputStream()
    Console.withOut(out)(IPRangeApp.main(Array(option)))
    out.toString("UTF-8")
  }

  @Test def eachOptionWorksOnTheDatabase(): Unit = {
    run("--deleteAllUsers")
    run("-addUser=bob,10\\.0\\.0\\..*")
    run("-addUser=gw,gateway.local")
    try {
      run("-addUser=bob,x")
      fail("a repeated user was added")
    } catch {
      // Adding a name that already exists must throw IllegalArgumentException; the handler then
      // closes IPRangeApp.ipRange.
      case _: IllegalArgumentException => IPRangeApp.ipRange.close()
    }
    assertEquals("user range: 10\\.0\\.0\\..*", run("-getUser=bob").trim)
    // An unknown user still prints the label, followed by an empty range.
    assertEquals("user range:", run("-getUser=nobody").trim)
    assertTrue(run("-checkUser=bob,10.0.0.7").contains("user check:true"))
    assertTrue(run("-checkUser=gw,10.0.0.7").contains("user check:false"))
    assertTrue(run("-isAuthenticated=10.0.0.7").contains("is authenticated: true"))
    // Any user's range can authenticate an address; here the match comes through gw's range.
    assertTrue(run("-isAuthenticated=gateway.local").contains("is authenticated: true"))
    assertTrue(run("-isAuthenticated=10.0.1.7").contains("is authenticated: false"))
    run("-editUser=bob,10\\.0\\.1\\..*")
    assertTrue(run("-isAuthenticated=10.0.1.7").contains("is authenticated: true"))
    run("-deleteUser=gw")
    assertEquals("[bob]: 10\\.0\\.1\\..*", run("--listUsers").trim)
    run("--deleteAllUsers")
    // With no users, nothing at all is printed, not even a newline, so this check does not trim.
    assertEquals("", run("--listUsers"))
  }
}
