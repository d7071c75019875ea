package dispatch.messages;

import com.garmin.fit.FitRuntimeException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Class implementation of a Fit Message Definition record.
 */
public class MessageDefinition {
    /**
     * Field lists keep the order they were built in, and equals() compares them position by
     * position.
     */
    protected int globalMessageNumber;
    protected int localMessageNumber;
    protected int reserved;
    protected ArrayList fields;  // FieldDefinition
    protected ArrayList developerFields;  // DeveloperFieldDefinition

    protected MessageDefinition() {
        super();
        globalMessageNumber = MessageNumbers.INVALID;
        localMessageNumber = 0;
        reserved = 1;
        fields = new ArrayList();
        developerFields = new ArrayList();
    }

    /**
     * Create a MessageDefinition that captures the state of a RawMessage.
     *
     * @param m a fully loaded RawMessage
     */
    public MessageDefinition(RawMessage m) {
        super();
        this.globalMessageNumber = m.globalMessageNumber;
        this.localMessageNumber = m.localMessageNumber;
        this.reserved = 1;
        // Check for a local message number that is out of range.
        if (localMessageNumber >= 16) {
            throw new FitRuntimeException("Invalid local message number " +
                    localMessageNumber + ".  Local message number must be " +
                    "< 16.");
        }
        // Create FieldDefinitions for each of the RawField objects.
        this.fields = new ArrayList();
        this.developerFields = new ArrayList();

        // Each element must be an ActivityType, or a ClassCastException is thrown. Field order is
        // carried over unchanged.
        for (Iterator i = m.fields.iterator(); i.hasNext(); ) {
            fields.add(new FieldDefinition((ActivityType) i.next()));
        }

        for (Iterator i = m.developerFields.iterator(); i.hasNext(); ) {
            developerFields.add(new DeveloperFieldDefinition
                    ((DfuWorkerGen3) i.next()));
        }
    }

    /**
     * A match needs both the definition number and the developer data index. The first match wins,
     * and the result is null when none matches.
     */
    private DeveloperFieldDefinition findDeveloperField(short developerIndex, int definitionNumber) {
        for (DeveloperFieldDefinition fd : (ArrayList<DeveloperFieldDefinition>) developerFields) {
            if (fd.getNum() == definitionNumber && fd.getDeveloperDataIndex() == developerIndex) {
                return fd;
            }
        }
        return null;
    }

    /**
     * Returns 0 when there are no developer fields.
     */
    public int getDeveloperDataSize() {
        int result = 0;
        for (DeveloperFieldDefinition dfd : (ArrayList<DeveloperFieldDefinition>) developerFields) {
            result += dfd.getSize();
        }
        return result;
    }

    /**
     * Returns the internal list itself, so changes made through it change this definition.
     */
    public Iterable getDeveloperFields() {
        return developerFields;
    }

    /**
     * Matches on field number only. Returns the first match, or null.
     */
    public FieldDefinition findField(int fieldNumber) {
        for (FieldDefinition fd : (ArrayList<FieldDefinition>) fields) {
            if (fd.num == fieldNumber) {
                return fd;
            }
        }
        return null;
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public ArrayList getFields() {
        return fields;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof MessageDefinition)) return false;

        MessageDefinition rhs = (MessageDefinition) obj;

        // Developer fields and the reserved value take no part in equality. The same field set in
        // a different order is unequal.
        if (globalMessageNumber != rhs.globalMessageNumber) {
            return false;
        }
        if (localMessageNumber != rhs.localMessageNumber) {
            return false;
        }
        if (fields.size() != rhs.fields.size()) {
            return false;
        }
        for (int i = 0; i < fields.size(); i++) {
            FieldDefinition a = (FieldDefinition) fields.get(i);
            FieldDefinition b = (FieldDefinition) rhs.fields.get(i);

            if (!a.equals(b)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Is a particular RawMessage compatible with this MessageDefinition?
     * Compatibility is determined is whether the RawMessage will decode
     * correctly based on this MessageDefinition.
     *
     * @param m the RawMessage to check compatibility with
     * @return true if the RawMessage is compatible, false if it isn't
     */
    public boolean isCompatibleWith(RawMessage m) {
        // Building the definition first means a local number of 16 or more throws rather than
        // returning false.
        return covers(new MessageDefinition(m));
    }

    /**
     * Predicate to determine whether a RawMessage can be decoded correctly
     * with this MessageDefinition.
     *
     * @param other the MessageDefinition to compare to this one
     * @return true if the RawMessage is compatible with this, false otherwise
     */
    public boolean covers(MessageDefinition other) {
        // A null definition is never covered.
        if (other == null) {
            return false;
        }
        // Compare each of the fixed fields
        if (globalMessageNumber != other.globalMessageNumber) {
            return false;
        }
        if (localMessageNumber != other.localMessageNumber) {
            return false;
        }
        // Check that all the fields in the RawMessage are also in the
        // MessageDefinition.
        for (FieldDefinition rhsFld : (ArrayList<FieldDefinition>) other.fields) {
            // Locate the corresponding field in the MessageDefinition
            FieldDefinition lhsFld = this.findField(rhsFld.num);

            // If we couldn't find a field definition for the field, the
            // MessageDefinition and RawMessage are not compatible.
            if (lhsFld == null) {
                return false;
            }
            // If the field definition is too short, then we're incompatible.
            if (rhsFld.size > lhsFld.size) {
                // Each field of other must exist here with the same or a larger size. For example,
                // a 2-byte field in other fits a 4-byte field here, but not the reverse. Extra
                // fields here are allowed.
                return false;
            }
        }

        for (DeveloperFieldDefinition rhsFld : (ArrayList<DeveloperFieldDefinition>) other.developerFields) {
            // Developer fields are matched by data index and number together, under the same size
            // rule.
            DeveloperFieldDefinition lhsFld = this.findDeveloperField(rhsFld.getDeveloperDataIndex(), rhsFld.getNum());

            if (lhsFld == null) {
                return false;
            }

            if (rhsFld.getSize() > lhsFld.getSize()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Write this MessageDefinition record to a FIT output stream.
     *
     * @param mesgStream the FIT output stream to write to
     */
    public void write(OutputStream mesgStream) {
        try {
            // Write the record header: local message number, developer data
            // flag (0x20) and definition flag (0x40).
            int header = 0;
            // For example, local number 3 with developer fields gives 0x03 | 0x20 | 0x40 = 0x63.
            header |= localMessageNumber & 0x0F;
            // This flag and the developer count byte below share the same condition, so they must
            // change together.
            if (!developerFields.isEmpty()) {
                header |= 0x20;
            }
            header |= 0x40;
            mesgStream.write(header);

            // Write the reserved byte.
            mesgStream.write(0);
            // Write the architecture field.  Currently we only write
            // records in big-endian format.
            mesgStream.write(1);
            // Write the global mesg number.
            mesgStream.write((globalMessageNumber >> 8));
            // High byte first. For example, 0x0114 is written as 0x01, then 0x14. write(int) keeps
            // only the low eight bits of each value, so a count byte holds at most 255.
            mesgStream.write(globalMessageNumber);
            // Write the number of field definitions.
            mesgStream.write(fields.size());
            // Write each of the field definitions
            for (FieldDefinition fld : (ArrayList<FieldDefinition>) fields) {
                fld.write(mesgStream);
            }
            // Write the number of developer field definitions.
            if (!developerFields.isEmpty()) {
                mesgStream.write(developerFields.size());
                for (DeveloperFieldDefinition fld : (ArrayList<DeveloperFieldDefinition>) developerFields) {
                    fld.write(mesgStream);
                }
            }
        } catch (IOException e) {
            // Bytes written before the failure stay in the stream.
            throw new FitRuntimeException(e);
        }
    }

    /**
     * Compute the hashcode of this MessageDefinition.
     *
     * @return the hashcode of this MessageDefinition
     */
    @Override
    public int hashCode() {
        // Combines the same three parts that equals() compares, so equal definitions hash alike.
        int result = 31 + ((Integer) globalMessageNumber).hashCode();
        result = 47 * result + ((Integer) localMessageNumber).hashCode();
        result = 19 * result + fields.hashCode();
        return result;
    }
}
