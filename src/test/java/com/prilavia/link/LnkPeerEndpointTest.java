/*
 * Builds LnkPeerEndpoint through create() from a config, a property map and a type, over a
 * recording Core the test implements, and runs every test once per threading model. Core logs each
 * join, leave, enque, flush and close as a string and raises events into the handler the endpoint
 * registers with it. Each test can therefore check both what reached the core and what each user's
 * Rec received. The tests cover joining and leaving, routing delivered packets by destination
 * port, filling headers and passing flags on enque, and fanning out the completion of an
 * asynchronous flush. They also cover failure and closure states, the handler chain, containers in
 * the shared LnkRegistry, and refusals in bad states.
 */
package com.prilavia.link;

import static org.junit.Assert.*;

import com.prilavia.emx.IEmxDispatcher;
import com.prilavia.link.ILnkPeerEndpoint.AsynchronousFlushContext;
import com.prilavia.link.ILnkPeerEndpoint.State;
import com.prilavia.link.ILnkRootEndpoint.ThreadingModel;
import com.prilavia.pkt.PktPacket;
import com.prilavia.root.RootConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * LnkPeerEndpoint as create() builds it, over a core of the test's own, under both threading models.
 */
@RunWith(Parameterized.class)
public class LnkPeerEndpointTest {
    /**
     * Each test runs under strw and then mtrw, and the model's name appears in the test name.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> models() {
        return Arrays.asList(new Object[][] { { ThreadingModel.strw }, { ThreadingModel.mtrw } });
    }

    private final ThreadingModel model;

    public LnkPeerEndpointTest(ThreadingModel model) {
        this.model = model;
    }

    /** The core a link provider would hand in: it records what reaches it and raises events. */
    private final class Core implements ILnkPeerEndpointCore, ILnkRootEndpoint {
        final String name;
        final List<String> calls = new ArrayList<String>();
        final List<PktPacket> enqued = new ArrayList<PktPacket>();
        /**
         * Tests switch this flag to check the operations that depend on read being operational.
         */
        boolean readOperational;
        /**
         * Set by the endpoint through setEventHandler; raise needs it set first.
         */
        ILnkEventHandlerCore handler;

        Core(String name) { this.name = name; }

        /**
         * Returns the calls logged so far and clears the log, so each assertion sees only what
         * happened since the previous take.
         */
        List<String> take() {
            List<String> taken = new ArrayList<String>(calls);
            calls.clear();
            return taken;
        }

        /**
         * Events arrive with a null dispatcher, and the tests pick the type numbers: 5 with a
         * packet, 7 with a flush context, 8 with an error and 9 with null.
         */
        void raise(int type, Object data) { handler.onEvent(null, type, data); }

        public void setEventHandler(ILnkEventHandlerCore handler) { this.handler = handler; }
        public String getName() { return name; }
        /**
         * These values become the ports of a packet enqueued with unset ports: source 1 and
         * destination 2.
         */
        public short getLtp() { return 1; }
        public short getPeerLtp() { return 2; }
        public void join(short ltp) { calls.add("join " + ltp); }
        public void leave(short ltp) { calls.add("leave " + ltp); }
        public boolean enque(PktPacket packet, ILnkPeerEndpoint.FlushContext flushContext, int flags) {
            calls.add("enque " + flags);
            enqued.add(packet);
            // The core always returns false, so a true result from the link's enque comes from the
            // link itself.
            return false;
        }
        public void flush(ILnkPeerEndpoint.FlushContext flushContext) {
            calls.add("flush");
            // an asynchronous flush stays in progress until the test raises its completion
            if (flushContext instanceof AsynchronousFlushContext)
                ((AsynchronousFlushContext)flushContext).inProgress = true;
        }
        public void close() { calls.add("close"); }
        /**
         * Counts every packet ever enqueued, since enqued is never cleared.
         */
        public int getEnqueuedSize() { return enqued.size(); }
        public boolean isGroupEndpoint() { return false; }
        public boolean isRootEndpoint() { return false; }
        public ILnkRootEndpoint getRootEndpoint() { return this; }
        public ThreadingModel getThreadingModel() { return model; }
        public boolean isReadOperational() { return readOperational; }
    }

    /** A user's handler recording the events it receives. */
    private static final class Rec implements ILnkEventHandler {
        final List<Integer> types = new ArrayList<Integer>();
        final List<Object> data = new ArrayList<Object>();

        public void onEvent(IEmxDispatcher dispatcher, ILnkPeerEndpoint pep, int type, Object data) {
            types.add(type);
            this.data.add(data);
        }
    }

    /**
     * props alternate between a property name and its value; an odd count throws
     * ArrayIndexOutOfBoundsException when the last value is read.
     */
    private static ILnkPeerEndpoint create(Core core, String type, Object... props) throws ELnkException {
        HashMap<String,Object> map = new HashMap<String,Object>();
        for (int i = 0; i < props.length; i += 2)
            map.put((String)props[i], props[i + 1]);
        return LnkPeerEndpoint.create(new RootConfig.ObjectConfig("lnk"), core, map, type);
    }

    private static PktPacket packet(int src, int dest) {
        PktPacket packet = new PktPacket();
        packet.getHeader().setSrcPort((short)src);
        packet.getHeader().setDestPort((short)dest);
        return packet;
    }

    @Test
    public void usersJoinExchangePacketsAndTheLastToLeaveCloses() throws Exception {
        Core core = new Core("l");
        ILnkPeerEndpoint lnk = create(core, "t");
        Rec end = new Rec(), u3 = new Rec();
        lnk.join((short)-1, end);
        lnk.join((short)3, u3);
        // User -1 is reported joined as 1, the core's ltp, and only user 3 led to a join call on
        // the core.
        assertTrue(lnk.isJoined((short)1) && lnk.isJoined((short)3));
        assertEquals(Arrays.asList("join 3"), core.take());

        PktPacket toEnd = packet(2, 1), to3 = packet(2, 3);
        // No user joined port 4, so that packet reaches no one; the packet to port 1 goes to the
        // -1 user and the packet to port 3 goes to u3.
        core.raise(5, packet(2, 4));
        core.raise(5, toEnd);
        core.raise(5, to3);
        assertEquals(Arrays.asList(toEnd), end.data);
        assertEquals(Arrays.asList(to3), u3.data);
        assertEquals(Arrays.asList(5), u3.types);

        PktPacket unset = new PktPacket(), set = packet(7, 9);
        // With flags 0 the core sees "enque 0", no flush follows, and the link returns false. With
        // 0x10 the core sees "enque 8" followed by a flush, and the link returns true. The unset
        // packet gets ports 1 and 2, and the set one keeps 7 and 9.
        assertFalse(lnk.enque((short)3, unset, null, 0));
        assertTrue(lnk.enque((short)-1, set, null, 0x10));
        assertEquals(Arrays.asList("enque 0", "enque 8", "flush"), core.take());
        assertEquals(Arrays.asList(unset, set), core.enqued);
        assertEquals(1, unset.getHeader().getSrcPort());
        assertEquals(2, unset.getHeader().getDestPort());
        assertEquals(7, set.getHeader().getSrcPort());
        assertEquals(9, set.getHeader().getDestPort());

        // Sequence numbers start at 1 and rise by one with each call.
        assertEquals(1, lnk.getNextSequenceNum());
        assertEquals(2, lnk.getNextSequenceNum());
        assertEquals(3, lnk.getNextSequenceNum());

        // A user other than -1 leaving only leaves its port, and the link stays CONNECTED.
        lnk.close((short)3);
        assertEquals(Arrays.asList("leave 3"), core.take());
        assertEquals(State.CONNECTED, lnk.getState());
        // The -1 user's close closes the core and leaves the link CLOSING until event 9 arrives.
        lnk.close((short)-1);
        assertEquals(Arrays.asList("close"), core.take());
        assertEquals(State.CLOSING, lnk.getState());
        core.raise(9, null);
        assertEquals(State.CLOSED, lnk.getState());
    }

    @Test
    public void pendingAsyncFlushHoldsOtherUsersUntilItsCompletionReachesThemAll() throws Exception {
        Core core = new Core("l");
        ILnkPeerEndpoint lnk = create(core, "t");
        Rec end = new Rec(), u3 = new Rec(), u4 = new Rec();
        lnk.join((short)-1, end);
        lnk.join((short)3, u3);
        lnk.join((short)4, u4);
        core.take();

        AsynchronousFlushContext first = new AsynchronousFlushContext(), second = new AsynchronousFlushContext();
        // The core marks this context in progress, which makes it a pending asynchronous flush.
        lnk.flush((short)-1, first);
        PktPacket held = new PktPacket();
        // While that flush is pending, user 3's enque still returns true and marks its own context
        // in progress, without a second flush call on the core.
        assertTrue(lnk.enque((short)3, held, second, 0x10));
        assertTrue(second.inProgress);
        // the packet still reaches the core, with its auto-flush suppressed and its ports set
        assertEquals(Arrays.asList("flush", "enque 8"), core.take());
        assertEquals(Arrays.asList(held), core.enqued);
        assertEquals(1, held.getHeader().getSrcPort());
        assertEquals(2, held.getHeader().getDestPort());
        // While the flush is pending, other users' flushes, synchronous or asynchronous, and leave
        // are refused.
        assertThrows(ELnkFlushInProgressException.class, () -> lnk.flush((short)4, null));
        assertThrows(ELnkFlushInProgressException.class, () -> lnk.flush((short)3, new AsynchronousFlushContext()));
        assertThrows(ELnkFlushInProgressException.class, () -> lnk.leave((short)3, 0));

        Exception status = new Exception("flush failed");
        first.inProgress = false;
        first.status = status;
        // The test completes the first flush itself with a failure status and raises event 7
        // carrying that context.
        core.raise(7, first);
        // The completion goes to the -1 user as its own context and to u3 as its held context,
        // with inProgress cleared and the same status object. u4 had nothing pending and receives
        // nothing.
        assertEquals(Arrays.asList(first), end.data);
        assertEquals(Arrays.asList(second), u3.data);
        assertEquals(Arrays.asList(7), u3.types);
        assertTrue(u4.types.isEmpty());
        assertFalse(second.inProgress);
        assertSame(status, second.status);

        // Once the completion has been handled, a new flush reaches the core again.
        lnk.flush((short)4, null);
        assertEquals(Arrays.asList("flush"), core.take());
    }

    @Test
    public void closeWaitsForThePendingAsyncFlushToComplete() throws Exception {
        Core core = new Core("l");
        ILnkPeerEndpoint lnk = create(core, "t");
        lnk.join((short)-1, new Rec());
        AsynchronousFlushContext flush = new AsynchronousFlushContext();
        lnk.flush((short)-1, flush);
        // The link turns CLOSING at once, but the core's close is held back until the completion
        // event for the pending flush arrives.
        lnk.close((short)-1);
        assertEquals(State.CLOSING, lnk.getState());
        assertEquals(Arrays.asList("flush"), core.take());
        flush.inProgress = false;
        core.raise(7, flush);
        assertEquals(Arrays.asList("close"), core.take());
    }

    @Test
    public void failureReachesEveryUserAndClosureClosesTheLink() throws Exception {
        Core core = new Core("l");
        ILnkPeerEndpoint lnk = create(core, "t");
        Rec end = new Rec(), u3 = new Rec();
        lnk.join((short)-1, end);
        lnk.join((short)3, u3);
        core.take();

        Exception failure = new Exception("link down");
        // Event 8 moves the link to FAILED and delivers the same error to every joined user.
        core.raise(8, failure);
        assertEquals(State.FAILED, lnk.getState());
        assertEquals(Arrays.asList(8), end.types);
        assertEquals(Arrays.asList(failure), u3.data);
        // After the failure, enque returns false and flush and join are ignored without an
        // exception: nothing reaches the core, and user 5 is not joined.
        assertFalse(lnk.enque((short)-1, new PktPacket(), null, 0x10));
        lnk.flush((short)-1, null);
        lnk.join((short)5, new Rec());
        assertFalse(lnk.isJoined((short)5));
        assertTrue(core.take().isEmpty());

        core.raise(9, null);
        assertEquals(State.CLOSED, lnk.getState());
    }

    @Test
    public void failNeedsReadOperationalAndThenIgnoresEnquesAndFlushes() throws Exception {
        Core core = new Core("l");
        ILnkPeerEndpoint lnk = create(core, "t");
        lnk.join((short)-1, new Rec());
        // fail is refused unless the core reports read as operational.
        assertThrows(ELnkInvalidStateException.class, () -> lnk.fail(new Exception()));
        core.readOperational = true;
        // After fail, enque returns false and flush is ignored, yet the state stays CONNECTED,
        // unlike after event 8.
        lnk.fail(new Exception());
        assertFalse(lnk.enque((short)-1, new PktPacket(), null, 0x10));
        lnk.flush((short)-1, null);
        assertTrue(core.take().isEmpty());
        assertEquals(State.CONNECTED, lnk.getState());
    }

    @Test
    public void pushedHandlersTakeTheEndUsersPacketsUntilPopped() throws Exception {
        Core core = new Core("l");
        ILnkPeerEndpoint lnk = create(core, "t");
        Rec base = new Rec(), top = new Rec();
        lnk.join((short)-1, base);
        ILnkPeerEndpoint.EventHandlerChain chain = lnk.getHandlerChain();
        // get wraps a user's handler as a chain entry; only such entries can be pushed, and each
        // one only once.
        Object pushed = chain.get(top);
        chain.push(pushed);
        assertEquals(2, chain.count());
        // The pushed entry sits above the joined handler, and next leads from it to base.
        assertSame(base, chain.next(pushed));
        // While pushed, the top handler receives packets for the -1 user in place of base.
        core.raise(5, packet(2, 1));
        assertEquals(Arrays.asList(5), top.types);
        assertThrows(IllegalArgumentException.class, () -> chain.push(pushed));

        // After the pop, packets again reach base, and popping the same entry a second time is
        // refused.
        chain.pop(pushed);
        core.raise(5, packet(2, 1));
        assertEquals(1, top.types.size());
        assertEquals(Arrays.asList(5), base.types);
        assertThrows(IllegalArgumentException.class, () -> chain.pop(pushed));
        assertThrows(IllegalArgumentException.class, () -> chain.push("not a chain handler"));

        lnk.leave((short)-1, 2);
        // Once the -1 user has left, the chain refuses get with ELnkNotJoinedException.
        assertThrows(ELnkNotJoinedException.class, () -> chain.get(top));
    }

    @Test
    public void linksJoinAndMoveBetweenContainers() throws Exception {
        // Names carry the model because LnkRegistry is a single shared instance, so the two
        // parameter runs use distinct container names.
        LnkContainer c = LnkRegistry.getInstance().createContainer("c-" + model);
        LnkContainer d = LnkRegistry.getInstance().createContainer("d-" + model);
        LnkContainer e = LnkRegistry.getInstance().createContainer("e-" + model);
        assertSame(c, LnkRegistry.getInstance().getContainer("c-" + model));

        Core core = new Core("a");
        // The "container" property adds the link to that container at creation; naming an unknown
        // container makes creation fail.
        ILnkPeerEndpoint a = create(core, "t", "container", "c-" + model);
        assertSame(c, a.getContainer());
        assertThrows(ELnkException.class, () -> create(new Core("b"), "t", "container", "none-" + model));

        // Once d holds a link of type "u", moving a type "t" link into d is refused, and a stays
        // in c.
        create(new Core("u"), "u", "container", "d-" + model);
        assertThrows(ELnkNotCompatibleException.class, () -> a.setContainer(d));
        assertSame(c, a.getContainer());
        assertThrows(ELnkAlreadyPresentException.class, () -> c.addLink(a));

        // Moving a to e takes it out of c, and removeLink on c then returns null.
        a.setContainer(e);
        assertSame(e, a.getContainer());
        assertNull(c.removeLink("a", 0));

        // A private link ignores the container property and refuses to be placed in a container.
        ILnkPeerEndpoint p = create(new Core("p"), "t", "private", true, "container", "c-" + model);
        assertNull(p.getContainer());
        assertThrows(ELnkPrivateException.class, () -> p.setContainer(c));

        a.close((short)-1);
        // After event 9 closes the link, e also returns null for it.
        core.raise(9, null);
        assertNull(e.removeLink("a", 0));
    }

    @Test
    public void containersRefuseLinksWhoseReadIsOperationalUntilClosed() throws Exception {
        LnkContainer c = LnkRegistry.getInstance().createContainer("r-" + model);
        Core core = new Core("r");
        core.readOperational = true;
        // Creation into a container fails while the core reports read as operational.
        assertThrows(ELnkException.class, () -> create(core, "t", "container", "r-" + model));
        core.readOperational = false;
        ILnkPeerEndpoint lnk = create(core, "t", "container", "r-" + model);
        core.readOperational = true;
        // Leaving the container is refused while read is operational, and the link stays in c.
        assertThrows(ELnkReadOperationalException.class, () -> lnk.setContainer(null));
        assertSame(c, lnk.getContainer());
        lnk.close((short)-1);
        core.raise(9, null);
        assertNull(c.removeLink("r", 1));
    }

    @Test
    public void joinAndLeaveRefuseBadUsers() throws Exception {
        // "maxusers" caps the link at two users: here -1 and 3.
        ILnkPeerEndpoint lnk = create(new Core("l"), "t", "maxusers", 2);
        Rec rec = new Rec();
        lnk.join((short)-1, rec);
        // Because -1 is held as user 1, joining as 1 is refused, even though the same handler may
        // join again under 3.
        assertThrows(ELnkAlreadyJoinedException.class, () -> lnk.join((short)1, rec));
        lnk.join((short)3, rec);
        assertThrows(ELnkMaxUsersReachedException.class, () -> lnk.join((short)4, rec));
        assertThrows(ELnkNotJoinedException.class, () -> lnk.leave((short)4, 0));
        assertThrows(ELnkNotJoinedException.class, () -> lnk.enque((short)4, new PktPacket(), null, 0));
        assertThrows(ELnkNotJoinedException.class, () -> lnk.flush((short)4, null));
        // -2 and 256 are refused as arguments, whereas -1 and 3 are accepted.
        assertThrows(IllegalArgumentException.class, () -> lnk.join((short)-2, rec));
        assertThrows(IllegalArgumentException.class, () -> lnk.join((short)256, rec));
    }

    @Test
    public void aClosingLinkRefusesUse() throws Exception {
        Core core = new Core("l");
        ILnkPeerEndpoint lnk = create(core, "t");
        Rec rec = new Rec();
        lnk.join((short)-1, rec);
        lnk.close((short)-1);
        // The second close sends nothing more to the core. From CLOSING, every operation below
        // throws ELnkInvalidStateException, getEnqueuedSize included.
        lnk.close((short)-1);
        assertEquals(Arrays.asList("close"), core.take());
        assertThrows(ELnkInvalidStateException.class, () -> lnk.join((short)-1, rec));
        assertThrows(ELnkInvalidStateException.class, () -> lnk.leave((short)-1, 0));
        assertThrows(ELnkInvalidStateException.class, () -> lnk.enque((short)-1, new PktPacket(), null, 0));
        assertThrows(ELnkInvalidStateException.class, () -> lnk.flush((short)-1, null));
        assertThrows(ELnkInvalidStateException.class, () -> lnk.fail(new Exception()));
        assertThrows(ELnkInvalidStateException.class, () -> lnk.setContainer(null));
        assertThrows(ELnkInvalidStateException.class, () -> lnk.getEnqueuedSize());
    }
}
