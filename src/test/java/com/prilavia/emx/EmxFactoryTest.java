/*
 * Tests the EmxFactory singleton. It checks how the factory picks an implementation from the
 * nv.emx.impl system property and from the descriptor's scheme, and how it creates TCP server and
 * client endpoints. It also checks that mismatched or malformed descriptors are rejected, and that
 * a NIO dispatcher runs user events once and alarms repeatedly until cancelled. freePort is shared
 * with EmxNwLnkTest so each test gets an unused local port.
 */
package com.prilavia.emx;

import static org.junit.Assert.*;

import com.prilavia.emx.EmxFactory.EmxImpl;

import java.lang.reflect.Constructor;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class EmxFactoryTest {
	private final EmxFactory factory = EmxFactory.getInstance();

	/**
	 * Binds an ephemeral port and releases it at once, so the returned number is free for the
	 * caller to bind next.
	 */
	static int freePort() throws Exception {
		try(ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
	}

	/** A factory built as the singleton is, with nv.emx.impl set to the value given. */
	private static EmxImpl defaultFor(final String setting) throws Exception {
		System.setProperty("nv.emx.impl", setting);
		try {
			// A new instance is built after the property is set so that its construction reads
			// this value; the singleton held in the field above keeps whatever it was built with.
			final Constructor<EmxFactory> c = EmxFactory.class.getDeclaredConstructor();
			c.setAccessible(true);
			return c.newInstance().getDefaultEmxImpl();
		} finally {
			// Cleared in finally so the setting never leaks into later tests, even when
			// construction throws.
			System.clearProperty("nv.emx.impl");
		}
	}

	@Test
	public void picksTheImplementationFromSettingAndDescriptor() throws Exception {
		// The expected rules: an rdma scheme maps to UCX whatever its case, tcp falls back to the
		// default, the setting is matched without regard to case, and "default" or an unknown
		// value gives NIO.
		assertEquals(EmxImpl.UCX, factory.getDefaultEmxImpl("rdma://127.0.0.1:1"));
		assertEquals(EmxImpl.UCX, factory.getDefaultEmxImpl("RDMA://127.0.0.1:1"));
		assertEquals(factory.getDefaultEmxImpl(), factory.getDefaultEmxImpl("tcp://127.0.0.1:1"));
		assertEquals(EmxImpl.UCX, defaultFor("ucx"));
		assertEquals(EmxImpl.NIO, defaultFor("Nio"));
		assertEquals(EmxImpl.NIO, defaultFor("default"));
		assertEquals(EmxImpl.NIO, defaultFor("bogus"));
	}

	@Test
	public void createsEndpointsByDescriptor() throws Exception {
		final int port = freePort();
		// The raw Socket below gives the server endpoint a pending connection, so accept is
		// expected to return a peer rather than null.
		final IEmxNwLnkServerEndpoint sep = factory.createNwLnkServerEndpoint(EmxImpl.DEFAULT, "tcp://127.0.0.1:" + port, null);
		try(Socket s = new Socket("127.0.0.1", port)) {
			final IEmxNwLnkPeerEndpoint pep = sep.accept();
			assertNotNull(pep);
			pep.close();
			final IEmxNwLnkPeerEndpoint cpep = factory.createNwLnkClientEndpoint(EmxImpl.NIO, "tcp://127.0.0.1:" + port, null).connect();
			assertNotNull(cpep);
			cpep.close();
		} finally {
			sep.close();
		}
		// Expected to be rejected by type: UCX with a tcp descriptor and NIO with an rdma one.
		assertThrows(EEmxNwLnkInvalidTypeException.class, () -> factory.createNwLnkServerEndpoint(EmxImpl.UCX, "tcp://127.0.0.1:" + port, null));
		assertThrows(EEmxNwLnkInvalidTypeException.class, () -> factory.createNwLnkClientEndpoint(EmxImpl.NIO, "rdma://127.0.0.1:" + port, null));
		// "tcp:/bad" lacks "://", so it is a format error, while a null descriptor is an
		// IllegalArgumentException.
		assertThrows(EEmxNwLnkDescriptorFormatException.class, () -> factory.createNwLnkServerEndpoint(EmxImpl.DEFAULT, "tcp:/bad", null));
		assertThrows(IllegalArgumentException.class, () -> factory.createNwLnkServerEndpoint(EmxImpl.DEFAULT, (String) null, null));
	}

	@Test
	public void descriptorFormatRules() {
		// The three cases are an empty type, an empty address and a property with no '='.
		for(final String bad : new String[] { "://127.0.0.1:1", "tcp://", "tcp://127.0.0.1:1?localport" }) {
			assertThrows(bad, EEmxNwLnkDescriptorFormatException.class, () -> factory.getDefaultEmxImpl(bad));
		}
	}

	@Test
	public void dispatcherRunsUserEventsOnceAndAlarmsUntilCancelled() throws Exception {
		// The dispatcher is named "d", and every handler is expected to run on a thread of that
		// name, as checked after stop.
		final IEmxDispatcher dispatcher = factory.createDispatcher(EmxImpl.NIO, "d", null);
		dispatcher.start();
		final List<String> threads = new ArrayList<String>();
		final CountDownLatch userRan = new CountDownLatch(1), alarmRan = new CountDownLatch(3);
		final AtomicInteger users = new AtomicInteger(), alarms = new AtomicInteger();
		try {
			// a handler that throws is logged and the loop goes on
			dispatcher.dispatch(factory.createUserEvent(EmxImpl.NIO, (d, e) -> { throw new RuntimeException("handler failure"); }));
			// A DEFAULT user event is expected to run on the NIO dispatcher and to receive that
			// dispatcher as its first argument.
			dispatcher.dispatch(factory.createUserEvent(EmxImpl.DEFAULT, (d, e) -> {
				assertSame(dispatcher, d);
				threads.add(Thread.currentThread().getName());
				users.incrementAndGet();
				userRan.countDown();
			}));
			// An interval of 20 repeats, and the latch needs three firings before the wait
			// succeeds.
			final IEmxAlarmEvent alarm = factory.createAlarmEvent(EmxImpl.NIO, (d, e) -> {
				threads.add(Thread.currentThread().getName());
				alarms.incrementAndGet();
				alarmRan.countDown();
			}, 20);
			dispatcher.schedule(alarm);
			assertTrue(userRan.await(5, TimeUnit.SECONDS));
			assertTrue(alarmRan.await(5, TimeUnit.SECONDS));
			dispatcher.cancel(alarm);
			// One firing may already be under way when cancel returns, so up to one more is
			// allowed during the 100 ms wait, which spans about five periods.
			final int fired = alarms.get();
			Thread.sleep(100);
			assertTrue(alarms.get() <= fired + 1);
			assertEquals(1, users.get());

			// an alarm cancelled by another alarm's handler, even in the round both are due, never fires
			final AtomicInteger cancelledRan = new AtomicInteger();
			final IEmxAlarmEvent cancelled = factory.createAlarmEvent(EmxImpl.NIO, (d, e) -> cancelledRan.incrementAndGet(), 50);
			// Both alarms share the 50 period, and the canceller is scheduled first, so it can
			// come due in the same round as its target.
			final IEmxAlarmEvent canceller = factory.createAlarmEvent(EmxImpl.NIO, (d, e) -> d.cancel(cancelled), 50);
			dispatcher.schedule(canceller);
			dispatcher.schedule(cancelled);
			// 400 ms covers about eight periods, enough rounds for the cancelled alarm to have
			// fired had the cancel not held.
			Thread.sleep(400);
			dispatcher.cancel(canceller);
			assertEquals(0, cancelledRan.get());
		} finally {
			dispatcher.stop();
		}
		for(final String name : threads) assertEquals("d", name);
		// UCX is expected to support endpoints only, not dispatchers or events.
		assertThrows(UnsupportedOperationException.class, () -> factory.createDispatcher(EmxImpl.UCX, "u", null));
		assertThrows(UnsupportedOperationException.class, () -> factory.createUserEvent(EmxImpl.UCX, (d, e) -> { }));
		assertThrows(UnsupportedOperationException.class, () -> factory.createAlarmEvent(EmxImpl.UCX, (d, e) -> { }, 1));
	}
}
