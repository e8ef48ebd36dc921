/*
 * Value key pairing two ints so they can be used together as a map key, with equality and hash
 * depending on both values and their order.
 */
package dk.p2e.objects;

public class CompositeKey 
{
	
	int key1;
	int key2;
	public CompositeKey(int typeId, int itemId)
	{
		this.key1 = typeId;
		this.key2 = itemId;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof CompositeKey)) return false;
		
		CompositeKey other = (CompositeKey)obj;
		return	this.key1 == other.key1 &&
				this.key2 == other.key2;
	}
	
	/**
	 * Example: (123, 456) gives 37*17+123 = 752, then 37*752+456 = 28280; swapped to (456, 123) it
	 * gives 40268.
	 */
	@Override
	public int hashCode()
	{
		int result = 17;
		result = 37 * result + key1;
		result = 37 * result + key2;
		return result;
	}

	/**
	 * Prints the hashes of the same numbers as a String, an Integer, a joined String and a
	 * CompositeKey, for comparison.
	 */
	public static void main(String[] args)
	{
		String s = "123456";
		System.out.println(s.hashCode());
		Integer i = 123456;
		System.out.println(i.hashCode());
		String cs = "123" + "-" + "456";
		System.out.println(cs.hashCode());
		CompositeKey ck = new CompositeKey(123, 456);
		System.out.println(ck.hashCode());
		
	}
	
}
