package collections;

import engine.ResourceStore;

/**
 * Open-addressing map from int keys with linear probing. Integer.MAX_VALUE marks an empty slot and
 * MAX_VALUE - 1 a removed one, so neither can be used as a key.
 */
public class IntHashMap {
    private int iterIndex;

    // nextPrime returns the smallest prime number >= n
    private int nextPrime(int n){
        while(!isPrime(n)){
            n++;
        }
        return n;
    }

    private void rehash(){
        int oldCapacity = capacity;
        // Capacity roughly doubles and stays prime, e.g. 17 becomes nextPrime(34) = 37.
        capacity = nextPrime(capacity * 2);
        // Rehashing at ten below capacity leaves at least ten empty or removed slots, so the probe
        // loop in put always ends.
        threshold = capacity - 10;
        int[] oldKeys = keys;
        keys = new int[capacity];
        ResourceStore.fill(keys, Integer.MAX_VALUE);
        Object[] oldValues = values;
        values = new Object[capacity];
        // Reset because put counts each reinserted entry again.
        size = 0;

        // keys >= 2147483646 mark removed (MAX_VALUE - 1) or empty (MAX_VALUE) slots and are not copied
        for(int i = 0; i < oldCapacity; i++){
            int key = oldKeys[i];
            if(key < Integer.MAX_VALUE - 1) {
                put(key, oldValues[i]);
            }
        }
    }

    private boolean isPrime(int n){
        for(int i = 2; i < n; i++){
            if(n % i == 0){
                return false;
            }
        }
        return true;
    }

    //the start index in the table is the absolute hash modulo the capacity
    private int capacity;
    private int indexFor(int hash){
        if(hash<0) hash = -hash;
        // -MIN_VALUE is MIN_VALUE again, so its remainder is made positive here.
        return Math.abs(hash % capacity);
    }
    //the keys table
    private int[] keys;
    //the values table
    private Object[] values;

    private int size;
    
    public IntHashMap(int expectedSize){
        // Ten spare slots are added before rounding up to a prime, e.g. expectedSize 5 gives
        // capacity 17 and threshold 7.
        capacity = nextPrime(expectedSize+10);
        threshold = capacity - 10;
        keys = new int[capacity];
        values = new Object[capacity];
        ResourceStore.fill(keys, Integer.MAX_VALUE);
    }
    
    public Object get(int key){
        int index = indexFor(key);
        
        int[] keys = this.keys;
        int iterationCount = 0;
        //advance until we hit the key or an empty slot
        while(keys[index] != key && keys[index] != Integer.MAX_VALUE){
            index++;
            index = index % capacity;
            iterationCount++;
            // A table with no empty slot, only keys and removed markers, would otherwise be
            // scanned forever.
            if(iterationCount > capacity){
                return null;
            }
        }
        if(keys[index] == key){
            return values[index];
        }
        return null;
    }

    public void resetIterator() {
        iterIndex = 0;
    }

    private int threshold;

    public void put(int key, Object value){
        int index = indexFor(key);

        //advance until we hit the key or an empty slot, as get does
        int[] keys = this.keys;
        int iterationCount = 0;
        int free = -1;
        while(keys[index] != key && keys[index] != Integer.MAX_VALUE){
            // The first removed slot on the way is reused when the key is not found.
            if(free < 0 && keys[index] == Integer.MAX_VALUE - 1){
                free = index;
            }
            index++;
            index = index % capacity;
            iterationCount++;
            if(iterationCount > capacity){
                break;
            }
        }
        // Only a new key adds to the size; an existing one is overwritten in place.
        if(keys[index] != key){
            if(free >= 0){
                index = free;
            }
            size++;
        }
        keys[index] = key;
        values[index] = value;
        //we rehash when the number of elements reaches the capacity - 10
        if(size >= threshold){
            rehash();
        }
    }

    public Object remove(int key) {
        int index = indexFor(key);

        //advance until we hit the key or an empty slot
        int[] keys = this.keys;
        int iterationCount = 0;
        while(keys[index] != key && keys[index] != Integer.MAX_VALUE){
            index++;
            index = index % capacity;
            iterationCount++;
            if(iterationCount > capacity){
                return null;
            }
        }
        if(keys[index] == key){
            Object value = values[index];
            values[index] = null;
            // A removed marker, not the empty one, so keys placed further along the same probe run
            // stay reachable by get.
            keys[index] = Integer.MAX_VALUE - 1;
            size--;
            return value;
        }else{
            return null;
        }
    }

    /**
     * Leaves iterIndex on the next live key for next(). Call resetIterator before a pass and
     * hasNext before each next.
     */
    public boolean hasNext() {
        int[] keys = this.keys;
        while(iterIndex < keys.length){
            if(keys[iterIndex] != Integer.MAX_VALUE && keys[iterIndex] != Integer.MAX_VALUE - 1){
                return true;
            }
            iterIndex++;
        }
        return false;
    }

    public int next() {
        return keys[iterIndex++];
    }
}
