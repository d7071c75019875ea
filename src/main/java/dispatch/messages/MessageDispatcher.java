/*
 * Routes each MessageReader by its numeric tag. The reader first goes to every child
 * MessageHandler in list order; then the tag selects at most one switch case, which builds the
 * matching MessageN object from the reader. For tags 18, 19, 20, 21 and 34, that message goes to
 * the handlers added through the five register methods, in the order they were added. It is then
 * passed on to this dispatcher's own EventSink, or to its MessageWriter for tag 20. Tags 101 and
 * 142 also reach the sink, although no register method fills their lists. Events given to onEvent
 * are relayed unchanged to eventListeners, and nothing here synchronizes registration against
 * dispatch.
 */
package dispatch.messages;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implements both MessageHandler and EventListener, so an instance can itself be an entry in
 * another dispatcher's children or eventListeners list, since those lists are read back as exactly
 * these two types.
 */
public class MessageDispatcher implements MessageHandler, EventListener {
    private final Session context;

    /**
     * Created per instance rather than passed in, so every dispatcher stores into its own sink. It
     * receives the messages of tags 18, 19, 21, 34, 101 and 142, each only after that case's list
     * has been handled.
     */
    private final EventSink sink;
    /**
     * Also created per instance; it receives only tag 20 messages, after every SpanHandler has
     * returned.
     */
    private final MessageWriter writer;

    /**
     * Nested handlers that see every reader before this dispatcher's own switch. The raw List
     * means entries are cast to MessageHandler only at dispatch time, so a wrong entry fails there
     * with ClassCastException.
     */
    private final List children;
    /**
     * Read only by onEvent, where each entry is cast to EventListener as the event is delivered.
     */
    private final List eventListeners;

    /**
     * One list per tag, named for the tag it serves. The lists for 18, 19, 20, 21 and 34 are
     * written by a register method with its own handler type; no method in this class adds to any
     * of the others.
     */
    private final List tag0Handlers;
    private final List tag49Handlers;
    private final List tag162Handlers;
    private final List tag35Handlers;
    private final List tag106Handlers;
    private final List tag1Handlers;
    private final List tag37Handlers;
    private final List tag38Handlers;
    private final List tag39Handlers;
    private final List tag2Handlers;
    private final List tag3Handlers;
    private final List tag4Handlers;
    private final List tag5Handlers;
    private final List tag6Handlers;
    private final List tag127Handlers;
    private final List tag159Handlers;
    private final List tag188Handlers;
    private final List tag7Handlers;
    private final List tag12Handlers;
    private final List tag8Handlers;
    private final List tag53Handlers;
    private final List tag131Handlers;
    private final List tag9Handlers;
    private final List tag10Handlers;
    private final List tag258Handlers;
    private final List tag262Handlers;
    private final List tag259Handlers;
    private final List tag15Handlers;
    /**
     * Written only by registerBlockHandler, whose BlockHandler parameter is what keeps the cast in
     * the tag 34 case from failing.
     */
    private final List tag34Handlers;
    /**
     * Written only by registerTagHandler, so every entry the tag 18 case casts is a TagHandler or
     * a null.
     */
    private final List tag18Handlers;
    /**
     * Written only by registerItemHandler; the tag 19 case reads entries back as ItemHandler.
     */
    private final List tag19Handlers;
    /**
     * No register method writes this list, yet the tag 101 case still stores its message in the
     * sink once the list check is past.
     */
    private final List tag101Handlers;
    /**
     * Written only by registerSpanHandler; its messages end in the writer, not the sink.
     */
    private final List tag20Handlers;
    /**
     * Written only by registerRangeHandler; the tag 21 case reads entries back as RangeHandler.
     */
    private final List tag21Handlers;
    private final List tag23Handlers;
    private final List tag72Handlers;
    private final List tag78Handlers;
    private final List tag128Handlers;
    private final List tag129Handlers;
    private final List tag160Handlers;
    private final List tag161Handlers;
    private final List tag164Handlers;
    private final List tag165Handlers;
    private final List tag208Handlers;
    private final List tag209Handlers;
    private final List tag167Handlers;
    private final List tag210Handlers;
    private final List tag169Handlers;
    private final List tag174Handlers;
    private final List tag177Handlers;
    private final List tag178Handlers;
    private final List tag184Handlers;
    private final List tag185Handlers;
    private final List tag186Handlers;
    private final List tag187Handlers;
    private final List tag225Handlers;
    private final List tag285Handlers;
    private final List tag31Handlers;
    private final List tag32Handlers;
    private final List tag148Handlers;
    private final List tag149Handlers;
    private final List tag150Handlers;
    /**
     * Like the tag 101 list, this one has no register method, but its case still stores the built
     * message in the sink.
     */
    private final List tag142Handlers;
    private final List tag151Handlers;
    private final List tag26Handlers;
    private final List tag158Handlers;
    private final List tag27Handlers;
    private final List tag264Handlers;
    private final List tag28Handlers;
    private final List tag33Handlers;
    private final List tag30Handlers;
    private final List tag51Handlers;
    private final List tag103Handlers;
    private final List tag55Handlers;
    private final List tag132Handlers;
    private final List tag227Handlers;
    private final List tag145Handlers;
    private final List tag82Handlers;
    private final List tag80Handlers;
    private final List tag81Handlers;
    private final List tag200Handlers;
    private final List tag201Handlers;
    private final List tag202Handlers;
    private final List tag206Handlers;
    private final List tag207Handlers;
    private final List tag268Handlers;
    private final List tag317Handlers;
    private final List tag105Handlers;

    /**
     * Starts a dispatcher with every list empty and a fresh sink and writer. Until something is
     * registered, a reader passes through the empty child loop, and only the message constructors,
     * the sink and the writer do any work.
     */
    public MessageDispatcher(Session context) {
        super();

        this.context = context;

        this.sink = new EventSink();
        this.writer = new MessageWriter();

        // Starting empty means the child loop in dispatch is a no-op, so each reader goes straight
        // to the tag switch.
        this.children = new ArrayList();
        this.eventListeners = new ArrayList();

        // Every per-tag list is created, including those no register method writes, so each
        // iterator() call in dispatch has a list to read and never meets a null field.
        this.tag0Handlers = new ArrayList();
        this.tag49Handlers = new ArrayList();
        this.tag162Handlers = new ArrayList();
        this.tag35Handlers = new ArrayList();
        this.tag106Handlers = new ArrayList();
        this.tag1Handlers = new ArrayList();
        this.tag37Handlers = new ArrayList();
        this.tag38Handlers = new ArrayList();
        this.tag39Handlers = new ArrayList();
        this.tag2Handlers = new ArrayList();
        this.tag3Handlers = new ArrayList();
        this.tag4Handlers = new ArrayList();
        this.tag5Handlers = new ArrayList();
        this.tag6Handlers = new ArrayList();
        this.tag127Handlers = new ArrayList();
        this.tag159Handlers = new ArrayList();
        this.tag188Handlers = new ArrayList();
        this.tag7Handlers = new ArrayList();
        this.tag12Handlers = new ArrayList();
        this.tag8Handlers = new ArrayList();
        this.tag53Handlers = new ArrayList();
        this.tag131Handlers = new ArrayList();
        this.tag9Handlers = new ArrayList();
        this.tag10Handlers = new ArrayList();
        this.tag258Handlers = new ArrayList();
        this.tag262Handlers = new ArrayList();
        this.tag259Handlers = new ArrayList();
        this.tag15Handlers = new ArrayList();
        this.tag34Handlers = new ArrayList();
        this.tag18Handlers = new ArrayList();
        this.tag19Handlers = new ArrayList();
        this.tag101Handlers = new ArrayList();
        this.tag20Handlers = new ArrayList();
        this.tag21Handlers = new ArrayList();
        this.tag23Handlers = new ArrayList();
        this.tag72Handlers = new ArrayList();
        this.tag78Handlers = new ArrayList();
        this.tag128Handlers = new ArrayList();
        this.tag129Handlers = new ArrayList();
        this.tag160Handlers = new ArrayList();
        this.tag161Handlers = new ArrayList();
        this.tag164Handlers = new ArrayList();
        this.tag165Handlers = new ArrayList();
        this.tag208Handlers = new ArrayList();
        this.tag209Handlers = new ArrayList();
        this.tag167Handlers = new ArrayList();
        this.tag210Handlers = new ArrayList();
        this.tag169Handlers = new ArrayList();
        this.tag174Handlers = new ArrayList();
        this.tag177Handlers = new ArrayList();
        this.tag178Handlers = new ArrayList();
        this.tag184Handlers = new ArrayList();
        this.tag185Handlers = new ArrayList();
        this.tag186Handlers = new ArrayList();
        this.tag187Handlers = new ArrayList();
        this.tag225Handlers = new ArrayList();
        this.tag285Handlers = new ArrayList();
        this.tag31Handlers = new ArrayList();
        this.tag32Handlers = new ArrayList();
        this.tag148Handlers = new ArrayList();
        this.tag149Handlers = new ArrayList();
        this.tag150Handlers = new ArrayList();
        this.tag142Handlers = new ArrayList();
        this.tag151Handlers = new ArrayList();
        this.tag26Handlers = new ArrayList();
        this.tag158Handlers = new ArrayList();
        this.tag27Handlers = new ArrayList();
        this.tag264Handlers = new ArrayList();
        this.tag28Handlers = new ArrayList();
        this.tag33Handlers = new ArrayList();
        this.tag30Handlers = new ArrayList();
        this.tag51Handlers = new ArrayList();
        this.tag103Handlers = new ArrayList();
        this.tag55Handlers = new ArrayList();
        this.tag132Handlers = new ArrayList();
        this.tag227Handlers = new ArrayList();
        this.tag145Handlers = new ArrayList();
        this.tag82Handlers = new ArrayList();
        this.tag80Handlers = new ArrayList();
        this.tag81Handlers = new ArrayList();
        this.tag200Handlers = new ArrayList();
        this.tag201Handlers = new ArrayList();
        this.tag202Handlers = new ArrayList();
        this.tag206Handlers = new ArrayList();
        this.tag207Handlers = new ArrayList();
        this.tag268Handlers = new ArrayList();
        this.tag317Handlers = new ArrayList();
        this.tag105Handlers = new ArrayList();
    }

    /**
     * Handles one reader in two stages: child fan-out, then the tag switch. Take a reader with tag
     * 21 and RangeHandlers A then B registered. Each child gets the reader, Message21 is built
     * once, A.onRange and then B.onRange receive that same object, and sink.store gets it last. A
     * tag with no case, such as 11 or 400, does nothing after the children. An exception from a
     * child, a constructor or a handler ends the call at that point, skipping later handlers and
     * the store.
     */
    @Override
    public void dispatch(MessageReader reader) {
        // Children are served in list order before the tag is read, so an exception from any child
        // ends this call with no case run. A child that is this same dispatcher would re-enter
        // dispatch with the same reader and recurse until the stack overflows.
        for (Iterator i = children.iterator(); i.hasNext();) {
            MessageHandler handler = (MessageHandler) i.next();

            handler.dispatch(reader);
        }

        // Read once, after all children return; each case ends in break or leaves by exception, so
        // no case falls into the next.
        int tag = reader.getTag();

        // Only tags 18, 19, 20, 21 and 34 have a handler type; the lists of
        // the other tags are expected to stay empty and reject any entry.
        switch (tag) {
            // Braces give each case its own scope, which lets every case reuse the names i and
            // message. For tag 0 the Message0 constructor still runs on the reader, so any
            // exception it raises escapes dispatch. The object itself is not kept and reaches
            // neither the sink nor the writer.
            case 0: {
                new Message0(reader);

                Iterator i = tag0Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            // A reader with tag 1 gets the same treatment as tag 0: children, then construction of
            // Message1, then the list check, then break, with nothing stored.
            case 1: {
                new Message1(reader);

                Iterator i = tag1Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            case 2: {
                new Message2(reader);

                Iterator i = tag2Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            case 3: {
                new Message3(reader);

                Iterator i = tag3Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            case 4: {
                new Message4(reader);

                Iterator i = tag4Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            case 5: {
                new Message5(reader);

                Iterator i = tag5Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            // Cases are ordered by tag number, which makes gaps easy to spot. Tags 0 to 10 all
            // have cases, while 11 has none.
            case 6: {
                new Message6(reader);

                Iterator i = tag6Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            case 7: {
                new Message7(reader);

                Iterator i = tag7Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            case 8: {
                new Message8(reader);

                Iterator i = tag8Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            case 9: {
                new Message9(reader);

                Iterator i = tag9Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            case 10: {
                new Message10(reader);

                Iterator i = tag10Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            // Tag 11 has no case, so a reader carrying 11 leaves the switch right after the
            // children, without even building a message.
            case 12: {
                new Message12(reader);

                Iterator i = tag12Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            // Tags 13 and 14 have no case; tag 15 is built and checked like tag 0.
            case 15: {
                new Message15(reader);

                Iterator i = tag15Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            // Tags 16 and 17 have no case. Tag 18 is the first case that delivers to registered
            // handlers.
            case 18: {
                // Built once and shared. Each TagHandler and then the sink receive the same
                // Message18 reference, so if the object is mutable, a change made by one handler
                // is seen by later handlers and by the stored copy.
                Message18 message = new Message18(reader);

                // Handlers run in registration order. Registering another TagHandler from inside
                // onTag changes tag18Handlers during this loop, and ArrayList's iterator then
                // throws ConcurrentModificationException on its next step.
                for (Iterator i = tag18Handlers.iterator(); i.hasNext();) {
                    TagHandler handler = (TagHandler) i.next();

                    handler.onTag(message);
                }

                // Stored only after every handler returns; if any handler throws, this message
                // never reaches the sink.
                sink.store(message);

                break;
            }

            case 19: {
                // A handler added twice through registerItemHandler is in the list twice, so it is
                // called twice with this one Message19.
                Message19 message = new Message19(reader);

                for (Iterator i = tag19Handlers.iterator(); i.hasNext();) {
                    // A null added through registerItemHandler passes this cast but fails with
                    // NullPointerException on the onItem call, stopping later handlers and the
                    // store.
                    ItemHandler handler = (ItemHandler) i.next();

                    handler.onItem(message);
                }

                // Tags 18, 19, 21 and 34 share this one sink, so their messages arrive in the
                // order their readers were dispatched.
                sink.store(message);

                break;
            }

            case 20: {
                // Built even when no SpanHandler is registered, because the writer below needs it
                // regardless.
                Message20 message = new Message20(reader);

                for (Iterator i = tag20Handlers.iterator(); i.hasNext();) {
                    SpanHandler handler = (SpanHandler) i.next();

                    handler.onSpan(message);
                }

                // The only case that goes to the writer instead of the sink. With zero
                // SpanHandlers the loop is skipped and the message is still written.
                writer.write(message);

                break;
            }

            case 21: {
                // Same shape as tags 18 and 19: build, hand to each RangeHandler in order, then
                // store.
                Message21 message = new Message21(reader);

                for (Iterator i = tag21Handlers.iterator(); i.hasNext();) {
                    RangeHandler handler = (RangeHandler) i.next();

                    handler.onRange(message);
                }

                // Skipped if a RangeHandler throws, so a failing handler also keeps the message
                // out of the sink.
                sink.store(message);

                break;
            }

            // Tag 22 has no case; tag 23 is built and checked only, with nothing stored.
            case 23: {
                new Message23(reader);

                Iterator i = tag23Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            // Tags 24 and 25 have no case, so readers with either leave the switch after the
            // children.
            case 26: {
                new Message26(reader);

                Iterator i = tag26Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            case 27: {
                new Message27(reader);

                Iterator i = tag27Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            case 28: {
                new Message28(reader);

                Iterator i = tag28Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            // Tag 29 has no case; from tag 30 to tag 39 every number has one except 36.
            case 30: {
                new Message30(reader);

                Iterator i = tag30Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            case 31: {
                new Message31(reader);

                Iterator i = tag31Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            case 32: {
                new Message32(reader);

                Iterator i = tag32Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            case 33: {
                new Message33(reader);

                Iterator i = tag33Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            // The last of the five tags with a handler type; its list is written by
            // registerBlockHandler.
            case 34: {
                // As with the other handler cases, one Message34 object serves every BlockHandler
                // and the sink.
                Message34 message = new Message34(reader);

                for (Iterator i = tag34Handlers.iterator(); i.hasNext();) {
                    BlockHandler handler = (BlockHandler) i.next();

                    handler.onBlock(message);
                }

                // A BlockHandler that registers another BlockHandler during onBlock changes the
                // list mid-loop, raising ConcurrentModificationException before this store is
                // reached.
                sink.store(message);

                break;
            }

            // Tag 36 has no case, so a reader with that tag does nothing beyond the child fan-out.
            case 35: {
                new Message35(reader);

                Iterator i = tag35Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            case 37: {
                new Message37(reader);

                Iterator i = tag37Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            case 38: {
                new Message38(reader);

                Iterator i = tag38Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            case 39: {
                new Message39(reader);

                Iterator i = tag39Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            // Tags 40 to 48 have no case; tag 49 is the next one built.
            case 49: {
                new Message49(reader);

                Iterator i = tag49Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            case 51: {
                new Message51(reader);

                Iterator i = tag51Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            case 53: {
                new Message53(reader);

                Iterator i = tag53Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            case 55: {
                new Message55(reader);

                Iterator i = tag55Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            // Tags 56 to 71 have no case; tag 72 is built and checked only.
            case 72: {
                new Message72(reader);

                Iterator i = tag72Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            case 78: {
                new Message78(reader);

                Iterator i = tag78Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            case 80: {
                new Message80(reader);

                Iterator i = tag80Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            case 81: {
                new Message81(reader);

                Iterator i = tag81Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            case 82: {
                new Message82(reader);

                Iterator i = tag82Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            // Tags 83 to 100 have no case. Tag 101 is one of only two cases that store a message
            // without having a handler type.
            case 101: {
                // Kept in a variable, unlike most checked-only cases, because the sink needs it
                // after the list check.
                Message101 message = new Message101(reader);

                Iterator i = tag101Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                // With tag101Handlers left empty, every tag 101 message is stored here.
                sink.store(message);

                break;
            }

            case 103: {
                new Message103(reader);

                Iterator i = tag103Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            case 105: {
                new Message105(reader);

                Iterator i = tag105Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            case 106: {
                new Message106(reader);

                Iterator i = tag106Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            case 127: {
                new Message127(reader);

                Iterator i = tag127Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            // From here on most tags come in runs: 127 to 129, 131 to 132, 148 to 151, 158 to 162,
            // with single gaps such as 130 and 163 that fall out of the switch.
            case 128: {
                new Message128(reader);

                Iterator i = tag128Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            case 129: {
                new Message129(reader);

                Iterator i = tag129Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            case 131: {
                new Message131(reader);

                Iterator i = tag131Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            case 132: {
                new Message132(reader);

                Iterator i = tag132Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            // Tags 133 to 141 have no case. Tag 142 mirrors tag 101: build, check the list, then
            // store.
            case 142: {
                // Named, like the tag 101 message, so it can be passed to the sink below.
                Message142 message = new Message142(reader);

                Iterator i = tag142Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                // Stores into the same sink as tags 18, 19, 21, 34 and 101.
                sink.store(message);

                break;
            }

            case 145: {
                new Message145(reader);

                Iterator i = tag145Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            case 148: {
                new Message148(reader);

                Iterator i = tag148Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            case 149: {
                new Message149(reader);

                Iterator i = tag149Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            case 150: {
                new Message150(reader);

                Iterator i = tag150Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            case 151: {
                new Message151(reader);

                Iterator i = tag151Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            case 158: {
                new Message158(reader);

                Iterator i = tag158Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            case 159: {
                new Message159(reader);

                Iterator i = tag159Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            case 160: {
                new Message160(reader);

                Iterator i = tag160Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            case 161: {
                new Message161(reader);

                Iterator i = tag161Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            case 162: {
                new Message162(reader);

                Iterator i = tag162Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            case 164: {
                new Message164(reader);

                Iterator i = tag164Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            case 165: {
                new Message165(reader);

                Iterator i = tag165Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            case 167: {
                new Message167(reader);

                Iterator i = tag167Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            case 169: {
                new Message169(reader);

                Iterator i = tag169Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            case 174: {
                new Message174(reader);

                Iterator i = tag174Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            case 177: {
                new Message177(reader);

                Iterator i = tag177Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            case 178: {
                new Message178(reader);

                Iterator i = tag178Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            case 184: {
                new Message184(reader);

                Iterator i = tag184Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            case 185: {
                new Message185(reader);

                Iterator i = tag185Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            case 186: {
                new Message186(reader);

                Iterator i = tag186Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            case 187: {
                new Message187(reader);

                Iterator i = tag187Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            case 188: {
                new Message188(reader);

                Iterator i = tag188Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            // Tags 189 to 199 have no case; tags 200 to 202 and 206 to 210 follow, with 203 to 205
            // missing.
            case 200: {
                new Message200(reader);

                Iterator i = tag200Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            case 201: {
                new Message201(reader);

                Iterator i = tag201Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            case 202: {
                new Message202(reader);

                Iterator i = tag202Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            case 206: {
                new Message206(reader);

                Iterator i = tag206Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            case 207: {
                new Message207(reader);

                Iterator i = tag207Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            case 208: {
                new Message208(reader);

                Iterator i = tag208Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            case 209: {
                new Message209(reader);

                Iterator i = tag209Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            case 210: {
                new Message210(reader);

                Iterator i = tag210Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            case 225: {
                new Message225(reader);

                Iterator i = tag225Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            case 227: {
                new Message227(reader);

                Iterator i = tag227Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            // Tags 211 to 257 have no case, apart from 225 and 227.
            case 258: {
                new Message258(reader);

                Iterator i = tag258Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            case 259: {
                new Message259(reader);

                Iterator i = tag259Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            case 262: {
                new Message262(reader);

                Iterator i = tag262Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            case 264: {
                new Message264(reader);

                Iterator i = tag264Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            case 268: {
                new Message268(reader);

                Iterator i = tag268Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            case 285: {
                new Message285(reader);

                Iterator i = tag285Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }

            // The highest tag with a case; a reader with a larger tag, such as 318, leaves the
            // switch with no work done after the children.
            case 317: {
                new Message317(reader);

                Iterator i = tag317Handlers.iterator();

                if (i.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(i.next());
                    throw null;
                }

                break;
            }
        }
    }

    /**
     * Relays a definition to each listener in list order, without inspecting it and without
     * touching the handler lists, sink or writer. A listener that throws stops delivery to those
     * after it. If this dispatcher is among its own eventListeners, the call recurses until the
     * stack overflows.
     */
    @Override
    public void onEvent(MessageDefinition definition) {
        for (Iterator i = eventListeners.iterator(); i.hasNext();) {
            // The cast happens at delivery, so an entry that is not an EventListener fails with
            // ClassCastException at the first event, not when it was added.
            EventListener listener = (EventListener) i.next();

            listener.onEvent(definition);
        }
    }

    /**
     * Appends to the tag 34 list, so the handler runs after those registered before it and sees
     * only messages dispatched after this call. ArrayList accepts the same handler twice, or a
     * null, without complaint.
     */
    public void registerBlockHandler(BlockHandler handler) {
        tag34Handlers.add(handler);
    }

    /**
     * Appends a RangeHandler for tag 21. Calling this from inside a RangeHandler's onRange alters
     * the list being iterated and makes the tag 21 loop throw ConcurrentModificationException.
     */
    public void registerRangeHandler(RangeHandler handler) {
        tag21Handlers.add(handler);
    }

    /**
     * Appends an ItemHandler for tag 19; each registration is one more call per tag 19 message, so
     * two registrations of one handler mean two calls.
     */
    public void registerItemHandler(ItemHandler handler) {
        tag19Handlers.add(handler);
    }

    /**
     * Appends a SpanHandler for tag 20. Every span handler returns before the writer receives the
     * message, so handlers run ahead of the write.
     */
    public void registerSpanHandler(SpanHandler handler) {
        tag20Handlers.add(handler);
    }

    /**
     * Appends a TagHandler for tag 18. There is no removal method in this class, so a handler
     * stays registered for the dispatcher's lifetime.
     */
    public void registerTagHandler(TagHandler handler) {
        tag18Handlers.add(handler);
    }
}
