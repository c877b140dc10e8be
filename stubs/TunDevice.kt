/*
 * Stand-in for the device's TUN interface and the OS's VPN calls, which Robolectric doesn't
 * provide (VpnService.Builder.establish gives null, protect(DatagramSocket) is missing).
 * establish() hands the service one end of a connected pair of loopback UDP sockets: each read
 * gives one whole packet that the other end wrote, each write sends one packet back, as a TUN
 * descriptor does. The other end, TunDevice, is in the hands of the test or run. Registered in
 * src/test/resources/robolectric.properties.
 */
package com.elriro.blocker.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileDescriptor
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowVpnService

/** The far side of the tunnel: writes IP packets in, reads the ones the app writes out. */
class TunDevice private constructor() {
    private val peer = DatagramChannel.open().bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
    private val appSide = DatagramChannel.open().bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))

    init {
        peer.connect(appSide.localAddress)
        appSide.connect(peer.localAddress)
    }

    fun write(packet: ByteArray) {
        peer.write(ByteBuffer.wrap(packet))
    }

    /** The next packet the app wrote, or null if none came within the timeout. */
    fun read(timeoutMillis: Int = 5_000): ByteArray? {
        val buffer = ByteArray(65_535)
        val packet = DatagramPacket(buffer, buffer.size)
        peer.socket().soTimeout = timeoutMillis
        return try {
            peer.socket().receive(packet)
            buffer.copyOf(packet.length)
        } catch (_: SocketTimeoutException) {
            null
        }
    }

    private fun descriptor(): ParcelFileDescriptor {
        val fd = appSide.javaClass.getDeclaredField("fd").apply { isAccessible = true }.get(appSide) as FileDescriptor
        return object : ParcelFileDescriptor(open(File("/dev/null"), MODE_READ_ONLY)) {
            override fun getFileDescriptor(): FileDescriptor = fd

            override fun close() {
                // An empty packet wakes a reader blocked on the descriptor, as closing a TUN does.
                peer.write(ByteBuffer.allocate(0))
                appSide.close()
                peer.close()
                super.close()
            }
        }
    }

    companion object {
        /** The tunnel that the last establish() opened. */
        @Volatile
        var current: TunDevice? = null
            private set

        internal fun establish(): ParcelFileDescriptor = TunDevice().also { current = it }.descriptor()
    }
}

/**
 * The real Builder.establish applies the addresses, routes and other settings given to the
 * builder, but this one ignores them all.
 */
@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    /** Null without VPN consent, as on a device. */
    @Implementation
    protected fun establish(): ParcelFileDescriptor? =
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) null else TunDevice.establish()
}

/**
 * The real protect keeps the socket's traffic off the VPN and can return false, but here the
 * socket is left untouched and true is always returned.
 */
@Implements(VpnService::class)
class ShadowTunVpnService : ShadowVpnService() {
    /** Nothing is routed through the stand-in tunnel, so there is nothing to keep a socket out of. */
    @Implementation
    protected fun protect(socket: DatagramSocket): Boolean = true
}
