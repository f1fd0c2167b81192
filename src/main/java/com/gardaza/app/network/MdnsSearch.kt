package com.gardaza.app.network

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import kotlin.random.Random

/**
 * Finds the bridge by asking multicast DNS for _seeli._tcp.local and reading the
 * PTR, SRV and A records of the replies.
 */
class MdnsSearch(
    private val open: () -> DatagramSocket = { DatagramSocket() },
    /** Where the questions go: the mDNS group, unless a setting names another. */
    private val group: InetAddress = InetAddress.getByAddress(GROUP),
) : HomeFinder.Search {

    // Null means no search could happen: no socket, or the first question could not go out.
    // Otherwise it returns what was found, possibly empty, and returns early once wanted accepts a
    // new find.
    override fun look(
        forMs: Long,
        stop: () -> Boolean,
        wanted: (HomeFinder.Found) -> Boolean
    ): List<HomeFinder.Found>? {
        // The query carries a random id; a reply with a different one answers someone else.
        val id = Random.nextInt(1, 0x10000)
        val query = question(id)

        val found = LinkedHashSet<HomeFinder.Found>()
        val socket = try {
            // Each receive gives up after at most 200 ms, so the deadline and stop() are checked
            // at least that often.
            open().apply { soTimeout = WAIT_EACH_MS }
        } catch (_: Exception) {
            return null                       // No socket to search with.
        }
        return socket.use {
            val start = System.nanoTime()
            // 9,000 bytes is the largest mDNS message; a larger datagram is cut short.
            val reply = ByteArray(9_000)

            var next = 0                        // which of ASK_AT_MS goes out next
            while (true) {
                val at = (System.nanoTime() - start) / 1_000_000
                if (at >= forMs || stop()) break

                // A question can go out up to one receive wait late, and one due after forMs never
                // goes out.
                if (next < ASK_AT_MS.size && at >= ASK_AT_MS[next]) {
                    try {
                        socket.send(DatagramPacket(query, query.size, group, MDNS_PORT))
                    } catch (_: Exception) {
                        // If the very first question can't go out, there is no search;
                        // a later failed one is only skipped.
                        if (next == 0) return null
                    }
                    next++
                }

                val packet = DatagramPacket(reply, reply.size)
                try {
                    socket.receive(packet)
                } catch (_: SocketTimeoutException) {
                    continue
                } catch (_: Exception) {
                    break                 // A socket failing mid-search ends it
                }

                // The buffer is reused, so only this reply's bytes are kept.
                val message = packet.data.copyOf(packet.length)
                for (candidate in found(message, id)) {
                    // add() is false for a repeat, so wanted sees each find only once.
                    if (found.add(candidate) && wanted(candidate)) return found.toList()
                }
            }
            found.toList()
        }
    }

    companion object {
        /** The service type the bridge announces. */
        const val TYPE = "_seeli._tcp.local"

        private const val MDNS_PORT = 5353

        /** 224.0.0.251, the mDNS multicast group. */
        private val GROUP = byteArrayOf(224.toByte(), 0, 0, 251.toByte())

        /** When the question goes out, from the start of the search: 0 s, 1 s and 3 s. */
        private val ASK_AT_MS = longArrayOf(0, 1_000, 3_000)

        /** How long each receive waits before the time and the stop are checked again. */
        private const val WAIT_EACH_MS = 200

        private const val TYPE_PTR = 12
        private const val TYPE_A = 1
        private const val TYPE_SRV = 33

        /** More jumps than any real name has; more than that is a name pointing at itself. */
        private const val MOST_JUMPS = 16

        fun question(id: Int): ByteArray {
            val name = ArrayList<Byte>()
            for (label in TYPE.split(".")) {
                name.add(label.length.toByte())
                name.addAll(label.toByteArray(Charsets.US_ASCII).toList())
            }
            name.add(0)
            // Header: the id big-endian, flags zero, one question. Then the name as
            // length-prefixed labels (6 _seeli 4 _tcp 5 local 0, 19 bytes), then type PTR and
            // class IN: 35 bytes in all.
            return (listOf(id ushr 8, id, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0).map { it.toByte() } +
                name + listOf(0, TYPE_PTR, 0, 1).map { it.toByte() }).toByteArray()
        }

        /** Never throws: a reply that can't be read finds nothing. */
        fun found(reply: ByteArray, id: Int): List<HomeFinder.Found> = try {
            read(reply, id)
        } catch (_: Exception) {
            emptyList()
        }

        /**
         * Follows the records the way they are tied: PTR for the type to the instance,
         * SRV to its host and port, and A to that host's addresses.
         */
        private fun read(b: ByteArray, id: Int): List<HomeFinder.Found> {
            if (b.size < 12 || u16(b, 0) != id) return emptyList()    // Not ours to read.
            if (u16(b, 2) and 0x8000 == 0) return emptyList()         // A query, not a response.

            val questions = u16(b, 4)
            // Answer, authority and additional records are read as one run, since SRV and A
            // records often come in the additional section.
            val answers = u16(b, 6) + u16(b, 8) + u16(b, 10)
            var at = 12
            repeat(questions) { at = name(b, at).second + 4 }

            // Collect every record first and join them afterwards, since they may come in
            // any order.
            val instances = ArrayList<String>()               // n.PTR -> instance name
            val endpoints = HashMap<String, Pair<String, Int>>() // instance -> host name, port
            val addresses = HashMap<String, MutableList<String>>() // host name -> IPv4s

            repeat(answers) {
                val (name, afterName) = name(b, at)
                val type = u16(b, afterName)
                // After the name come the type, the class, a four-byte TTL and the data length;
                // the data starts 10 bytes in.
                val length = u16(b, afterName + 8)
                at = afterName + 10 + length

                if (at > b.size) throw IndexOutOfBoundsException("a record past the reply's end")

                when (type) {
                    TYPE_PTR -> if (name.equals(TYPE, ignoreCase = true))
                        instances.add(name(b, afterName + 10).first)

                    // SRV data holds priority, weight, the port at +14, then the target name at
                    // +16. At least 7 bytes means the fixed six plus a name.
                    TYPE_SRV -> if (length >= 7)
                        endpoints[name.lowercase()] = name(b, afterName + 16).first to
                            u16(b, afterName + 14)

                    // The four bytes become dotted decimal, e.g. C0 A8 01 05 gives 192.168.1.5.
                    TYPE_A -> if (length == 4)
                        addresses.getOrPut(name.lowercase()) { ArrayList() } +=
                            (0 until 4).joinToString(".") { (b[afterName + 10 + it].toInt() and 0xff).toString() }
                }
            }

            // Names are matched lowercased, as DNS names ignore case. An instance with no SRV, or
            // a host with no A, yields nothing.
            return instances.flatMap { instance ->
                val (host, port) = endpoints[instance.lowercase()] ?: return@flatMap emptyList()
                addresses[host.lowercase()].orEmpty().map { HomeFinder.Found(it, port, null) }
            }.distinct()
        }

        /**
         * A name from where it starts: either labels down to the zero that ends it, or
         * a pointer to the rest of a name said earlier in the packet. Returns it and
         * where the *next* thing starts, which after a pointer is not where the reading went.
         */
        private fun name(b: ByteArray, start: Int): Pair<String, Int> {
            val parts = ArrayList<String>()
            var ended = -1          // where the name ends in place, once a pointer was followed
            var jumps = 0
            var at = start
            while (true) {
                val first = b[at].toInt() and 0xff
                when {
                    first == 0 -> return parts.joinToString(".") to (if (ended < 0) at + 1 else ended)
                    first and 0xc0 == 0xc0 -> {
                        // This is a 14-bit offset from the packet start: C0 0C points to 12, the
                        // name right after the header.
                        val target = ((first and 0x3f) shl 8) or (b[at + 1].toInt() and 0xff)
                        if (ended < 0) ended = at + 2
                        // Pointers may only go back, which also rules out loops.
                        if (++jumps > MOST_JUMPS || target >= at)
                            throw IllegalStateException("a name that points forward or loops")
                        at = target
                    }
                    first < 0x40 -> {
                        if (at + 1 + first > b.size) throw IndexOutOfBoundsException("a label past the reply's end")
                        parts.add(String(b, at + 1, first, Charsets.UTF_8))
                        at += 1 + first
                    }
                    else -> throw IllegalStateException("not a label")
                }
            }
        }

        private fun u16(b: ByteArray, at: Int) =
            ((b[at].toInt() and 0xff) shl 8) or (b[at + 1].toInt() and 0xff)
    }
}
