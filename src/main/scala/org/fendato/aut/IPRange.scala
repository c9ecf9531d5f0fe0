package org.fendato.aut

import java.io.BufferedWriter
import java.nio.charset.Charset
import java.nio.file.{Files, Paths}

import org.h2.mvstore.{MVMap, MVStore}

import java.util.concurrent.ConcurrentHashMap
import scala.collection.mutable
import scala.io.Source
import scala.collection.JavaConverters._

object IPRange {
  def fromFile(inFile: String,
               dbFile: String): IPRange = {
    val userregex = """\s*([^=]+)=([^\s]+)\s*""".r
    val source = Source.fromFile(inFile, "utf-8")
    val lines = source.getLines()

    val ipRange = new IPRange(dbFile)
    // Existing users are cleared first, so the file's contents replace the database.
    ipRange.deleteAllUsers()

    // Only "name=value" lines are loaded and the value stops at the first whitespace; other lines
    // are skipped, and a user repeated in the file makes addUser throw.
    try lines.foreach {
      case userregex(user, regex) => ipRange.addUser(user, regex)
      case _ => ()
    } catch {
      case e: Exception => ipRange.close(); throw e
    } finally source.close()

    ipRange
  }
}

class IPRange(dbFileName: String = "iprange.db") {
  val store: MVStore = new MVStore.Builder().fileName(dbFileName).compress().open()
  val ipMap: MVMap[String, String] = store.openMap("iprange")
  /**
   * Mirror of the stored ranges, kept so isAuthenticated can test a host without reading every map
   * entry.
   */
  val ipSet: mutable.Set[String] = ConcurrentHashMap.newKeySet[String]().asScala
  // Load the ranges already stored in the database
  ipSet ++= ipMap.values().asScala

  /**
    * Add a new user
    *
    * @param user Username being added
    * @param ipRegExpHost The user's ip range in a regular expression format or host name
    */
  def addUser(user: String,
              ipRegExpHost: String): Unit = {
    if (ipMap.containsKey(user.trim)) throw new IllegalArgumentException(s"the user [$user] already exists")

    ipMap.put(user.trim, ipRegExpHost.trim)
    // Each change is committed before the in-memory set is updated.
    store.commit()
    ipSet += ipRegExpHost.trim
  }

  /**
    * Edit an already existing user or add a new one
    *
    * @param user         user whose range of ip's is being changed
    * @param ipRegExpHost new user's ip range in a regular expression format or host name
    */
  def editUser(user: String,
               ipRegExpHost: String): Unit = {
    // The user's previous range leaves the set before the new one is added, unless another user
    // still holds it; a new user just has nothing to remove.
    Option(ipMap.get(user.trim)).filter(r => ipMap.values().asScala.count(_ == r) == 1).foreach(ipSet -= _)
    ipMap.put(user.trim, ipRegExpHost.trim)
    store.commit()
    ipSet += ipRegExpHost.trim
  }

  /**
    * Delete the user from the user list
    *
    * @param user user to be removed
    */
  def deleteUser(user: String): Unit = {
    // An unknown user changes nothing and commits nothing.
    Option(ipMap.get(user.trim)).foreach(regex => {
      ipMap.remove(user.trim)
      store.commit()
      if (!ipMap.containsValue(regex)) ipSet -= regex
    })
  }

  /**
    * Delete all users
    */
  def deleteAllUsers(): Unit = {
    ipMap.clear()
    store.commit()
    ipSet.clear()
  }

  /**
    * Recover a user ip range
    *
    * @param user user to recover ip range
    * @return user ip range in a regular expression format
    */
  def getUser(user: String): Option[String] = {
    Option(ipMap.get(user))
  }

  /**
    * Check if the user is using a given ip
    *
    * @param user   user to be checked
    * @param ipHost ip to se checked
    * @return if the ip is inside the user range
    */
  def checkUser(user: String,
                ipHost: String): Boolean = {
    Option(ipMap.get(user)) match {
      case Some(ipRegExpHost) => ipHost.matches(ipRegExpHost)
      case _ => false
    }
  }

  /**
    * Check if the ip belongs to any user
    * @param ipHost ip to se checked
    * @return if the ip is inside any range of ip's
    */
  def isAuthenticated(ipHost: String): Boolean = {
    println("ipSet size=" + ipSet.size)
    // Exact lookup covers host names stored as plain text; the regex scan below covers patterns.
    val isStored = ipSet.contains(ipHost)
    println(s"set.contains(ipHost)=$isStored")
    val isMatched = ipSet.exists(ipHost.matches)
    println(s"ipSet.exists(ipHost.matches)=$isMatched")
    isStored || isMatched
  }

  /**
    * List all users and their ranges
    * @return a Map whose key = username a value = range of ip's
    */
  def listUsers(): Map[String, String] = {
    // Copies the entries into an immutable map, so later edits do not change the returned value.
    ipMap.entrySet().asScala.foldLeft(Map[String, String]()) {
      case (map, kv) =>
        map + (kv.getKey -> kv.getValue)
    }
  }

  def toFile(fname: String): Unit = {
    val writer: BufferedWriter = Files.newBufferedWriter(Paths.get(fname), Charset.forName("utf-8"))

    try listUsers().foreach(user => {
      writer.write(s"${user._1}=${user._2}\n")
    }) finally writer.close()
  }

  def close(): Unit = store.close()

}
