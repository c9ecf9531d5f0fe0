/*
 * Command-line front end that expects exactly one argument, chooses an IPRange operation from its
 * prefix and runs it against the default database file. Values after the prefix are split on
 * commas where two are needed; a wrong count or an unknown option prints usage and exits with
 * status 1.
 */
package org.fendato.aut

object IPRangeApp extends App {
  // usage exits the JVM, so with zero or several arguments the store is never opened.
  if (args.size != 1) usage()

  val ipRange: IPRange = new IPRange()
  val parameter: String = args.head

  if (parameter.startsWith("-addUser=")) {
    // Dropping the 9-character prefix, -addUser=bob,10.0.0.* yields "bob" and "10.0.0.*"; a regex
    // that itself holds a comma splits into three parts and ends in usage.
    val split = parameter.substring(9).split("\\,")
    if (split.size != 2) usage()
    else ipRange.addUser(split(0), split(1))
  } else if (parameter.startsWith("-editUser=")) {
    val split = parameter.substring(10).split("\\,")
    if (split.size != 2) usage()
    else ipRange.editUser(split(0), split(1))
  } else if (parameter.startsWith("-deleteUser=")) {
    ipRange.deleteUser(parameter.substring(12))
  } else if (parameter.equals("--deleteAllUsers")) {
    ipRange.deleteAllUsers()
  } else if (parameter.startsWith("-getUser=")) {
    println("user range: " + ipRange.getUser(parameter.substring(9)).getOrElse(""))
  } else if (parameter.startsWith("-checkUser=")) {
    val split = parameter.substring(11).split("\\,")
    if (split.size != 2) usage()
    else println("user check:" + ipRange.checkUser(split(0), split(1)))
  } else if (parameter.startsWith("-isAuthenticated=")) {
    println("is authenticated: " + ipRange.isAuthenticated(parameter.substring(17)))
  } else if (parameter.equals("--listUsers")) {
    ipRange.listUsers().foreach { case (k,v) => println(s"[$k]: $v") }
  } else usage()

  ipRange.close()

  private def usage(): Unit = {
    System.err.println("usage IPRangeApp <options>")
    System.err.println("Options:")
    System.err.println("\t-addUser=<user>,(<ip_regexp>|<host>)")
    System.err.println("\t-editUser=<user,(<ip_regexp>|<host>)")
    System.err.println("\t-deleteUser=<user>")
    System.err.println("\t-getUser=<user>")
    System.err.println("\t-checkUser=<user>,(<ip>|<host>")
    System.err.println("\t-isAuthenticated=(<ip>|<host>")
    System.err.println("\t--deleteAllUsers")
    System.err.println("\t--listUsers")

    System.exit(1)
  }
}
