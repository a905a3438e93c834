package com.peltalor.msghandler.pricemsgs;

import java.util.ArrayList;
import java.util.List;

/**
 * A definition of a fixed width message, it always start at 0 and it is contiguous in its fields.
 *
 */
public class FixedWidthMessageDefinition {
	/**
	 * One field: its name and its width in bytes.
	 */
	class FixedWidthFieldDefinition {
		private final String name;
		
		/** the size expressed in byte*/
		private final int size;
		
		public FixedWidthFieldDefinition(String name, int size) {
			this.name = name;
			this.size = size;
		}
		public String name() {
			return name;
		}
		
		public int size() {
			return size;
		}
	}
	
	/**
	 * this list represent the fields in the message, the order of the fields corresponds to the order
	 * in the message
	 */
	private final List<FixedWidthFieldDefinition> FIELDS = new ArrayList<FixedWidthFieldDefinition>();
	
	/**
	 * Returns the first field with that name, or -1 when none matches.
	 */
	private int indexOf(String name) {
		for (int i=0; i<FIELDS.size(); i++) {
			if (FIELDS.get(i).name().equals(name))
				return i;
		}
		return -1;
	}
	
	private boolean check(int index) {
		return index>=0 && index<FIELDS.size();
	}
	
	public FixedWidthMessageDefinition add(FixedWidthFieldDefinition fieldDefinition){
		FIELDS.add(fieldDefinition);
		return this;
	}
	
	/** The length of the message, i.e. sum of every field */
	public int size(){
		int result = 0;
		for (FixedWidthFieldDefinition fieldDef : FIELDS) {
			result += fieldDef.size();
		}
		return result;
	}
	
	/**
	 * Offset of a field is the sum of the widths before it, e.g. widths 4, 10, 10 give field 2 at
	 * 14; an index out of range gives -1.
	 */
	public int pos(int index) {
		if (check(index)) {
			int result = 0;
			int i=0;
			while(i<index) {
				result += FIELDS.get(i++).size();
			}
			return result;
		}
		return -1;
	}
	
	/**
	 * An unknown name gives -1 through pos(int).
	 */
	public int pos(String name) {
		return pos(indexOf(name));
	}
}
