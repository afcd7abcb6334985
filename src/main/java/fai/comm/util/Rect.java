/*
 * Immutable-size pair of width and height with value equality, so equal sizes match as map keys or
 * set members.
 */
package fai.comm.util;

public class Rect{
    
    // 宽
	public int width = 0;
    // 高
	public int height = 0;
	public Rect(int _width, int _height) {
		width  = _width;
		height = _height;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof Rect)) {
			return false;
		}
		Rect rect = (Rect)obj;
		if(rect.width == width && rect.height == height) {
			return true;
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		// Consistent with equals: Rect(2, 3) hashes to 65.
		return 31 * width + height;
	}
}
