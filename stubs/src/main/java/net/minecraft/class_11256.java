/* Stand-in for the host game (Minecraft): class_11256, a special GUI element drawn by its own renderer into a box. Only members the mod uses. */
package net.minecraft;

public interface class_11256 {
	int comp_4122();

	int comp_4123();

	int comp_4124();

	int comp_4125();

	float comp_4133();

	class_8030 comp_4128();

	class_8030 comp_4274();

	/** The element box, cut down to the scissor area when there is one (null when they do not overlap). */
	static class_8030 method_71535(int x1, int y1, int x2, int y2, class_8030 scissorArea) {
		class_8030 box = new class_8030(x1, y1, x2 - x1, y2 - y1);
		if (scissorArea == null) {
			return box;
		}
		int left = Math.max(box.x, scissorArea.x);
		int top = Math.max(box.y, scissorArea.y);
		int right = Math.min(box.x + box.width, scissorArea.x + scissorArea.width);
		int bottom = Math.min(box.y + box.height, scissorArea.y + scissorArea.height);
		return left < right && top < bottom ? new class_8030(left, top, right - left, bottom - top) : null;
	}
}
