/*
 * A plain mutable pair of width and height that code in the package can read and write.
 */
package dalvavan.player.android;

public class Size {
	int width;
	int height;
}
