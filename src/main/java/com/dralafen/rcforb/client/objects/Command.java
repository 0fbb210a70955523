/*
 * Wraps a named command with a type string and an argument array, giving bounded access to
 * arguments and mapping the type onto Types. The constructor sets only the name and arguments, so
 * setType must be called before getTypeAsEnum, which upper-cases the stored type.
 */
package com.dralafen.rcforb.client.objects;

// Holds a single command: its name, type and arguments
public class Command {
	// Members
	private String name;
	private String type;
	private String args[];
	private int length;
	
	// Enum
	public enum Types {
		POST,
		CHAT,
		AMP,
		ROTATOR,
		SWITCH,
		TUNER,
		K3REMOTE,
		INTERNAL,
		MEM,
		MEMTOTAL,
		UNKNOWN			// Any type not listed above, so the app doesn't fail on it
	};
	
	/*************************************************************************************
	 * Constructors
	 *************************************************************************************/
	public Command(String myName, String[] myArgs) {
		setName(myName);
		setArgs(myArgs);
	}
	
	
	/*************************************************************************************
	 * Mutators
	 *************************************************************************************/
	
	// Setup the Args array and store the number of args
	public void setArgs(String[] myArgs) {
		// The array is kept by reference, not copied. Its cached length is the bound getArg uses,
		// and myArgs must not be null.
		args = myArgs;
		length = myArgs.length;
	}
	
	public void setName(String myName) {
		name = myName;
	}
	
	public void setType(String myType) {
		type = myType;
	}
	
	
	/*************************************************************************************
	 * Accessors
	 *************************************************************************************/
	public String getName() {
		return name;
	}
	
	public String getType() {
		return type;
	}
	
	public Types getTypeAsEnum() {
		// Matching ignores case: "chat" becomes CHAT, while "foo" fails enumContains and yields
		// UNKNOWN instead of letting valueOf throw.
		return (enumContains(type.toUpperCase())
					? Types.valueOf(type.toUpperCase()) : Types.UNKNOWN);
	}
	
	public static boolean enumContains(String test) {
	   boolean isEnumChild = false;
	   for (Types c : Types.values()) {
		  // The comparison is exact and case-sensitive against the constant names.
		  if (c.name().equals(test)) {
			 isEnumChild = true;
			 break;
		  }
	   }

	   return isEnumChild;
	}
	
	public String getArg(int index) {
		// An index at or past the stored count returns null; for example, with two args getArg(2)
		// gives null.
		return(index < length ? args[index] : null);
	}
	
	public int getLength() {
		return length;
	}
}
