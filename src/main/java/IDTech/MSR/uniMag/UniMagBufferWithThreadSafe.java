/*
 * Keeps a queue of sample blocks shared by a producer and a consumer thread. put appends a block,
 * and get joins every queued block in order into one new array and empties the list. Each method
 * locks both the object monitor and _lock.
 */
package IDTech.MSR.uniMag;

import java.util.ArrayList;
import java.util.List;

final class UniMagBufferWithThreadSafe {
	private List<short[]> _listData = new ArrayList<short[]>();
	private Object _lock = new Object();
	
	public synchronized void clearBuffer() {
        synchronized(_lock)
        {           
        	_listData.clear();
        }
    }

	public synchronized short[] get() {
        synchronized(_lock)
        {
        	short[] temp;
        	int i = 0;
        	int size = 0;
        	// For example, blocks of 800 and 400 samples give a 1200-sample array, with the first
        	// block at indexes 0 to 799.
        	for(i = 0; i < _listData.size(); i++){
        		size = size + _listData.get(i).length;
        	}
        	
        	// If only zero-length blocks are queued, this returns null and leaves them in the
        	// list.
        	if(size > 0){
        		temp = new short[size];
        		int index = 0;
        		for(i = 0; i < _listData.size(); i++){
        			System.arraycopy(_listData.get(i), 0, temp, index, _listData.get(i).length);
        			index = index + _listData.get(i).length;
        		}
        		_listData.clear();
        		return temp;
        	}
        	else{
        		return null;
        	}
        }
    }

	public synchronized void put(short[] buf) {
        synchronized(_lock)
        {
        	// Stores the caller's array itself, so the caller must not write to it after handing
        	// it over.
        	_listData.add(buf);
        }
    }
}
