package PBN;

import java.util.BitSet;

/**
 * Using bitSet to define a bitSet element of the Boolean network.
 */
public class StateBit extends BitSet {

	/**
	 * Number of valid bit positions. getInt() rejects any set bit at or above it.
	 */
	private int n;
	
	public StateBit(int n) {
		this.n = n;
	}
	
    /**
   	 * Get the integer type of the object.
   	 * The set bits are cleared while reading.
   	 */
   	public int getInt() throws Exception{
   		int n,temp= 0;
   		if(this.nextSetBit(this.n) != -1)
   			throw new Exception("Error defining the bit set.");
   		// Bit k adds 1 << k, e.g. bits {0, 2} give 5. flip clears each bit, so the set is empty
   		// afterwards.
   		while ((n = this.nextSetBit(0)) != -1) {
   				temp |= (1 << n);
   				this.flip(n);
   				
   		}
   		return temp;

   	}	
   	
   	public int getN(){
   		return this.n;
   	}
	
   	/**
   	 * Put the low bits of a long into the bitset from startIndex to endIndex.
   	 * <p>
   	 * For example, if startIndex = 0 and endIndex = 1, long = 3;
   	 * then bits 0 and 1 will be set to 1. Other bits are left unchanged.
   	 */
   	public void putLongFromTo(long value, int startIndex, int endIndex) throws Exception{
   		if(startIndex <= endIndex && startIndex >= 0){
   			long mask = 1L;
   			// Bit i takes bit (i - startIndex) of value. For example, startIndex 4, endIndex 6 and
   			// value 5 set bits 4 and 6 and clear bit 5.
   			for(int i = startIndex; i <= endIndex; i++){
   				if((mask & value) != 0)
   					this.set(i);
   				else
   					this.set(i,false);
   				mask = mask << 1;
   			}
   		}else
   			throw new Exception("Index number is incorrect! Size=" + this.size());
   	}
   	
   	/**
   	 * Get value of the BitSet from integer startIndex to integer endIndex.
   	 * Using long type in case of overflow.
   	 */
   	public long getLongFromTo(int startIndex, int endIndex) {
   		long result = 0;
   		String longstr = "";
   		// endIndex becomes the most significant digit, e.g. bits 1..3 with bits 1 and 3 set read
   		// as 101 = 5. startIndex > endIndex leaves an empty string, which Long.parseLong rejects.
   		for (int i = startIndex; i <= endIndex; i++) {
   			if (this.get(i))
   				longstr = "1" + longstr;
   			else
   				longstr = "0" + longstr;
   		}
   		result = Long.parseLong(longstr, 2);
   		return result;
   	}
   	
   	/**
   	 * Get a double value of the bitSet from integer startIndex to integer endIndex.
   	 */
   	public double getDoubleValue(int startIndex, int endIndex) {
   		double result = 0, time = 1;
   		// Chunks of 63 bits keep each parsed value within a positive long. Chunk k is scaled by
   		// 2^(63k).
   		while ( endIndex - startIndex >= 63) {
   			result += time * getLongFromTo(startIndex, startIndex + 62);
   			startIndex += 63;
   			time *= Math.pow(2, 63);
   		}
   		result += time * getLongFromTo(startIndex, endIndex);
   		return result;
   	}

}
