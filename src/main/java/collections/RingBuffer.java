/*
 * Holds objects in a fixed circular array, taking from head with remove and handing out the slot
 * at tail with advance, both wrapping at capacity, while count tracks advances minus removes. With
 * keepElements, remove leaves objects in their slots so advance can return them again later;
 * otherwise remove clears the slot. save and load write and read the positions, the flag and the
 * stored objects in the same order.
 */
package collections;

import engine.ResourceStore;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class RingBuffer {
    private Object[] elements;
    private int capacity;
    private int count;
    private int head;
    private int tail;
    /**
     * Set to true only by the no-argument constructor.
     */
    private boolean defaulted;
    private boolean keepElements;

    public RingBuffer(){
        capacity = 32;
        elements = new Object[capacity];
        defaulted = true;
    }

    public RingBuffer(int capacity){
        this.capacity = capacity;
        elements = new Object[capacity];
    }

    public RingBuffer(int capacity, boolean keepElements){
        this(capacity);
        this.keepElements = keepElements;
    }

    public static RingBuffer load(DataInputStream stream) throws IOException {
        int capacity = stream.readInt();
        int count = stream.readInt();
        int head = stream.readInt();
        int tail = stream.readInt();
        boolean keepElements = stream.readBoolean();
        // A position must lie in 0..capacity-1, except that 0 is accepted for any capacity.
        if(capacity < 0 || !isValidPosition(head, capacity) || !isValidPosition(tail, capacity)){
            throw new IOException("Invalid ring buffer dimensions: capacity " + capacity + ", head " + head + ", tail " + tail);
        }
        RingBuffer buffer = new RingBuffer(capacity, keepElements);
        buffer.count = count;
        buffer.head = head;
        buffer.tail = tail;
        // With keepElements every slot is read, because slots outside head..tail still hold
        // objects that advance hands out again. Otherwise only the count slots from head are read,
        // so a full buffer, where head equals tail, loads all of them.
        if(keepElements) {
            for(int i = 0; i < capacity; i++){
                buffer.elements[i] = ResourceStore.readObject(stream);
            }
        }else{
            for(int n = 0; n < count; n++){
                buffer.elements[head] = ResourceStore.readObject(stream);
                head++;
                if(head >= capacity){
                    head = 0;
                }
            }
        }
        return buffer;
    }

    private static boolean isValidPosition(int position, int capacity){
        return position == 0 || (position > 0 && position < capacity);
    }

    public Object advance(){
        // The object already in the tail slot is returned as is; it is null if the slot was never
        // set or was cleared by remove.
        Object ret = elements[tail++];
        if(tail >= capacity){
            tail = 0;
        }
        count++;
        return ret;
    }

    public Object get(int index){
        // index counts from head and wraps; for example, with capacity 4 and head 3, index 2 reads
        // slot 5 % 4 = 1.
        int realIndex = head + index;
        return elements[realIndex % capacity];
    }

    public void set(int index, Object value) {
        // Unlike get, index here is a raw array slot and not an offset from head.
        elements[index] = value;
    }

    public void save(DataOutputStream stream) throws IOException {
        stream.writeInt(capacity);
        stream.writeInt(count);
        stream.writeInt(head);
        stream.writeInt(tail);
        stream.writeBoolean(keepElements);
        if(keepElements){
            for(int i = 0; i < capacity; i++) {
                ResourceStore.writeObject(stream, elements[i]);
            }
        }else{
            // Slots are written from head onward, wrapping; for example, capacity 4, head 3 and
            // count 2 write slots 3 then 0, the order load reads them back.
            int i = head;
            for(int n = 0; n < count; n++){
                ResourceStore.writeObject(stream, elements[i]);
                i++;
                if(i >= capacity){
                    i = 0;
                }
            }
        }
    }

    public Object remove() {
        Object ret = elements[head];
        if(!keepElements) {
            elements[head] = null;
        }
        head++;
        count--;
        if(head >= capacity){
            head = 0;
        }
        return ret;
    }

    public int size() {
        return count;
    }

    public boolean isEmpty() {
        return count == 0;
    }
}
