/*
 * Keeps int keys with attached objects in a 1-based array heap where each parent's key times order
 * is at least its children's, so order 1 puts the largest key at the root and order -1 the
 * smallest. offer appends and sifts up, poll moves the last entry to the root and sifts down, and
 * peekKey reads slot 1. save and load write and read capacity, order, size, then each key with its
 * object.
 */
package collections;

import engine.ResourceStore;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class BinaryHeap {
    private int[] keys;
    private Object[] values;
    private int size;
    private int order;

    public BinaryHeap(int initialSize, int order) {
        // Slot 0 is reserved for the siftUp sentinel, so entries use slots 1..initialSize and the
        // children of slot i are 2i and 2i+1.
        keys = new int[initialSize + 1];
        values = new Object[initialSize + 1];
        this.order = order;
    }

    public static BinaryHeap load(DataInputStream stream) throws IOException {
        int capacity = stream.readInt();
        int order = stream.readInt();
        int size = stream.readInt();
        // MAX_VALUE is refused because the constructor adds one slot to it.
        if(capacity < 0 || capacity == Integer.MAX_VALUE || size < 0 || size > capacity){
            throw new IOException("Invalid heap dimensions: capacity " + capacity + ", size " + size);
        }
        BinaryHeap heap = new BinaryHeap(capacity, order);
        heap.size = size;
        for(int i = 1; i <= size; i++){
            heap.keys[i] = stream.readInt();
            heap.values[i] = ResourceStore.readObject(stream);
        }
        return heap;
    }

    private void siftUp(int at){
        int[] keys = this.keys;
        int currentKey = keys[at];
        int comparisionVal = currentKey * order;
        Object currentValue = values[at];
        // index 0 holds a sentinel that stops the climb at the root; a key equal to it is stopped
        // there by at > 1
        keys[0] = Integer.MAX_VALUE * order;
        Object[] values = this.values;
        // Equal keys also climb. For example, with order 1 and keys 5 then 9 offered, 9 starts in
        // slot 2; its parent gives 5 <= 9, so 5 moves down and 9 ends at the root.
        while(at > 1 && keys[at >> 1] * order <= comparisionVal){
            keys[at] = keys[at >> 1];
            values[at] = values[at >> 1];
            at = at >> 1;
        }
        keys[at] = currentKey;
        values[at] = currentValue;
    }

    private void siftDown(int at){
        int[] keys = this.keys;
        int currentKey = keys[at];
        int comparisionVal = currentKey * order;
        Object currentValue = values[at];
        // Slots up to size/2 have at least one child; for example, size 5 gives 2, whose children
        // are slots 4 and 5.
        int len = size >> 1;
        Object[] values = this.values;
        while(at <= len){
            int child = at + at;
            // child < size confirms a right child exists; the larger child by key times order is
            // taken.
            if(child < size && keys[child] * order < keys[child + 1] * order){
                child++;
            }
            if(comparisionVal < keys[child] * order){
                keys[at] = keys[child];
                values[at] = values[child];
                at = child;
            }else{
                break;
            }
        }
        keys[at] = currentKey;
        values[at] = currentValue;
    }

    public Object poll(){
        Object value = values[1];
        // Precondition: the heap is not empty.
        keys[1] = keys[size];
        values[1] = values[size];
        size--;
        siftDown(1);
        return value;
    }

    public void offer(int key, Object value) {
        size++;
        keys[size] = key;
        values[size] = value;
        siftUp(size);
    }

    public void save(DataOutputStream stream) throws IOException {
        // The capacity, without the sentinel slot the constructor adds.
        stream.writeInt(keys.length - 1);
        stream.writeInt(order);
        stream.writeInt(size);
        for(int i = 1; i <= size; i++) {
            stream.writeInt(keys[i]);
            ResourceStore.writeObject(stream, values[i]);
        }
    }

    public int peekKey() {
        return keys[1];
    }

    public boolean isEmpty() {
        return size <= 0;
    }

    public void clear() {
        Object[] values = this.values;
        int[] keys = this.keys;
        // Only slots 1..size are reset, which drops the object references they hold.
        for(int i = 1; i <= size; i++){
            values[i] = null;
            keys[i] = 0;
        }
        size = 0;
    }
}
