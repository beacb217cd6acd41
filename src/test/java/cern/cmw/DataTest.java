/*
 * Builds Data containers and checks typed extraction, replacement under a shared tag, the rules
 * insertObject uses to unbox or refuse values, deep copy, the toString layout with its cut-off for
 * long arrays, the DataCodec round trip and the exceptions for bad tags and types. allTypes is the
 * common fixture. Each call returns a new instance, so a test that changes it cannot affect
 * another test.
 */
package cern.cmw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * Data and DataEntry, and the DataCodec round trip.
 */
public class DataTest
{
	/**
	 * One entry of every type the codec carries, under its own tag.
	 */
	private static Data allTypes()
	{
		// There are 16 typed inserts and one entry with no value, which is where the expected size
		// of 17 comes from.
		Data d = new Data();
		d.insert("z", true);
		d.insert("b", (byte)-2);
		d.insert("s", (short)300);
		d.insert("i", 70000);
		// 2^40 is beyond the int range, so a narrowing codec would lose it.
		d.insert("l", 1L << 40);
		d.insert("f", 1.5f);
		d.insert("d", -2.25);
		d.insert("str", "text");
		d.insert("za", new boolean[] {true, false});
		d.insert("ba", new byte[] {1, -1});
		d.insert("sa", new short[] {-3, 4});
		d.insert("ia", new int[] {5, -6});
		d.insert("la", new long[] {Long.MIN_VALUE, 7});
		d.insert("fa", new float[] {0.5f});
		d.insert("da", new double[] {8.5, -9});
		d.insert("stra", new String[] {"a", ""});
		// A DataEntry with no value has type TYPE_NULL.
		d.add("none", new DataEntry());
		return d;
	}

	@Test
	public void typedValuesAndArraysUnderTags() throws Exception
	{
		Data d = allTypes();
		assertEquals(17, d.size());
		assertTrue(d.extractBoolean("z"));
		assertEquals(-2, d.extractByte("b"));
		assertEquals(300, d.extractShort("s"));
		assertEquals(70000, d.extractInt("i"));
		assertEquals(1L << 40, d.extractLong("l"));
		assertEquals(1.5f, d.extractFloat("f"), 0);
		assertEquals(-2.25, d.extractDouble("d"), 0);
		assertEquals("text", d.extractString("str"));
		assertArrayEquals(new boolean[] {true, false}, d.extractBooleanArray("za"));
		assertArrayEquals(new byte[] {1, -1}, d.extractByteArray("ba"));
		assertArrayEquals(new short[] {-3, 4}, d.extractShortArray("sa"));
		assertArrayEquals(new int[] {5, -6}, d.extractIntArray("ia"));
		assertArrayEquals(new long[] {Long.MIN_VALUE, 7}, d.extractLongArray("la"));
		assertArrayEquals(new float[] {0.5f}, d.extractFloatArray("fa"), 0);
		assertArrayEquals(new double[] {8.5, -9}, d.extractDoubleArray("da"), 0);
		assertArrayEquals(new String[] {"a", ""}, d.extractStringArray("stra"));
		assertEquals(DataEntry.TYPE_NULL, d.get("none").getValueType());

		// The untagged overloads share the tag "value"; a new insert replaces the type held there.
		Data v = new Data();
		// The untagged insert uses the tag "value". The string insert then replaces the int there,
		// so the size stays 1.
		v.insert(3);
		assertEquals(3, v.extractInt("value"));
		v.insert("now a string");
		assertEquals("now a string", v.extractString());
		assertEquals(1, v.size());
	}

	@Test
	public void objectsAreUnboxedOrRefused() throws Exception
	{
		Data d = new Data();
		// Boxed Integer[] is stored as int[], and a boxed Double is read back both as a double and
		// as a Double.
		d.insertObject("boxed", new Integer[] {1, 2});
		assertArrayEquals(new int[] {1, 2}, d.extractIntArray("boxed"));
		d.insertObject(Double.valueOf(4.5));
		assertEquals(4.5, d.extractDouble(), 0);
		assertEquals(4.5, d.extractObject());
		// A primitive array, a String[] and a plain Object are each refused with
		// IllegalArgumentException.
		for (Object bad : new Object[] {new int[] {1}, new String[] {"a"}, new Object()})
		{
			try
			{
				d.insertObject("bad", bad);
				fail("accepted " + bad);
			}
			catch (IllegalArgumentException expected)
			{
			}
		}
	}

	@Test
	public void copyIsDeep() throws Exception
	{
		Data d = allTypes();
		Data c = d.copy();
		for (String tag : d.getTags())
		{
			// Each copied entry must be equal to the original entry and have the same hash code.
			assertEquals(tag, d.get(tag), c.get(tag));
			assertEquals(tag, d.get(tag).hashCode(), c.get(tag).hashCode());
		}
		// Changing d through an extracted array, a replaced tag and a new tag must not reach c: it
		// keeps 5, "text" and 17 entries.
		d.extractIntArray("ia")[0] = 99;
		d.insert("str", "changed");
		d.insert("new", 1);
		assertEquals(5, c.extractIntArray("ia")[0]);
		assertEquals("text", c.extractString("str"));
		assertEquals(17, c.size());
	}

	@Test
	public void toStringShowsTypesValuesAndCutsLongArrays()
	{
		// An empty Data prints a fixed text between two newlines.
		assertEquals("\nEmpty Data\n", new Data().toString());
		Data d = new Data();
		d.insert("a", new int[] {1, 2, 3});
		// Each array element goes on its own line, indented to line up under the first value.
		assertEquals("\ntag   : a\ntype  : int [3]\nvalue : 1\n        2\n        3", d.toString());
		// For 150 zero doubles only 100 values are printed, followed by a "..." line. The split
		// with limit -1 keeps trailing empty pieces, so pieces minus one equals the number of
		// occurrences.
		d.insert("a", new double[150]);
		String text = d.toString();
		assertTrue(text, text.startsWith("\ntag   : a\ntype  : double [150]\nvalue : 0.0\n"));
		assertEquals(100, text.split("0\\.0", -1).length - 1);
		assertTrue(text, text.endsWith("\n        ..."));
		// An empty array prints "none", and separate entries are divided by a blank line.
		d.insert("a", new String[0]);
		d.insert("b", true);
		assertTrue(d.toString(), d.toString().contains("tag   : a\ntype  : string [0]\nvalue : none"));
		assertTrue(d.toString(), d.toString().contains("tag   : b\ntype  : boolean\nvalue : true"));
		assertTrue(d.toString(), d.toString().contains("\n\ntag   : "));
	}

	@Test
	public void codecRoundTrip() throws Exception
	{
		Data d = allTypes();
		Data back = DataCodec.decode(DataCodec.encode(d));
		assertEquals(d.size(), back.size());
		for (String tag : d.getTags())
		{
			assertEquals(tag, d.get(tag), back.get(tag));
		}
		// An empty Data also survives the round trip.
		assertTrue(DataCodec.decode(DataCodec.encode(new Data())).isEmpty());
		byte[] bytes = DataCodec.encode(d);
		// A buffer cut to half its length decodes to null instead of throwing.
		assertNull(DataCodec.decode(java.util.Arrays.copyOf(bytes, bytes.length / 2)));
	}

	@Test
	public void errorPaths() throws Exception
	{
		Data d = new Data();
		d.insert("i", 1);
		try
		{
			// A missing tag throws BadParameter, and the message quotes the tag.
			d.extractInt("missing");
			fail();
		}
		catch (BadParameter expected)
		{
			assertTrue(expected.getMessage(), expected.getMessage().contains("'missing'"));
		}
		try
		{
			// The untagged extract looks up "value", which is missing here.
			d.extractDouble();
			fail();
		}
		catch (BadParameter expected)
		{
		}
		try
		{
			// An int is not widened to long, and a scalar cannot be read as an array: both throw
			// TypeMismatch.
			d.extractLong("i");
			fail();
		}
		catch (TypeMismatch expected)
		{
		}
		try
		{
			d.extractIntArray("i");
			fail();
		}
		catch (TypeMismatch expected)
		{
		}
		try
		{
			d.insert(null, 1);
			fail();
		}
		catch (IllegalArgumentException expected)
		{
		}
		try
		{
			d.add("e", null);
			fail();
		}
		catch (IllegalArgumentException expected)
		{
		}
		// The failed calls added nothing, so only "i" remains.
		assertEquals(1, d.size());
	}
}
