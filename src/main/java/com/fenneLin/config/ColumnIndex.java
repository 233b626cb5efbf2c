package com.fenneLin.config;

import com.fenneLin.json.FieldReader;

/**
 * Five int slots filled from positions 0 to 4 of a FieldReader; defaults() gives the order 0, 1,
 * 2, 3, 4.
 */
public class ColumnIndex
{
	public int first;
	public int second;
	public int third;
	public int fourth;
	public int fifth;

	public static ColumnIndex defaults()
	{
		ColumnIndex s = new ColumnIndex();
		s.first = 0;
		s.second = 1;
		s.third = 2;
		s.fourth = 3;
		s.fifth = 4;
		return s;
	}

	/**
	 * Any exception, such as a short or unparsable string, resets all five slots, so no
	 * half-parsed mix remains.
	 */
	public void parse(String str)
	{
		try
		{
			FieldReader r = new FieldReader(str);

			this.first = r.getInt(0);
			this.second = r.getInt(1);
			this.third = r.getInt(2);
			this.fourth = r.getInt(3);
			this.fifth = r.getInt(4);
		}
		catch (Exception e)
		{
			// malformed input falls back to the default order
			this.first = 0;
			this.second = 1;
			this.third = 2;
			this.fourth = 3;
			this.fifth = 4;
		}
	}

	/**
	 * For the defaults this yields "[0,1,2,3,4]", with no spaces.
	 */
	public String format()
	{
		return "[" + this.first + "," + this.second + "," + this.third + "," + this.fourth + "," + this.fifth + "]";
	}
}
