/*
 * Holds five integer slots, for top left, top right and bottom left, center and right, which
 * default to 0 through 4. parse reads them from positions 0 to 4 of a FieldReader over the string,
 * and format prints them, so the defaults print as [0,1,2,3,4].
 */
package com.fenneLin.config;

import com.fenneLin.json.FieldReader;

public class ColumnIndex
{
	public int topLeft;
	public int topRight;
	public int bottomLeft;
	public int bottomCenter;
	public int bottomRight;

	public static ColumnIndex defaults()
	{
		ColumnIndex s = new ColumnIndex();
		s.topLeft = 0;
		s.topRight = 1;
		s.bottomLeft = 2;
		s.bottomCenter = 3;
		s.bottomRight = 4;
		return s;
	}

	public void parse(String str)
	{
		try
		{
			FieldReader r = new FieldReader(str);

			// If any later read fails, the catch still resets all five slots, so parsed and
			// default values are never left mixed.
			this.topLeft = r.getInt(0);
			this.topRight = r.getInt(1);
			this.bottomLeft = r.getInt(2);
			this.bottomCenter = r.getInt(3);
			this.bottomRight = r.getInt(4);
		}
		catch (Exception e)
		{
			// malformed input falls back to the default order
			this.topLeft = 0;
			this.topRight = 1;
			this.bottomLeft = 2;
			this.bottomCenter = 3;
			this.bottomRight = 4;
		}
	}

	public String format()
	{
		return "[" + this.topLeft + "," + this.topRight + "," + this.bottomLeft + "," + this.bottomCenter + "," + this.bottomRight + "]";
	}
}
