/*
 * Holds a shape as a set of parts in two int arrays and tests two shapes for overlap using only
 * integer arithmetic. Each entry in indices packs a part's point count in its top 8 bits and the
 * start of its data in coords in its low 24 bits; that data is the part's bounding box (min x, min
 * y, max x, max y) followed by count x,y pairs. vertexCount is the number of parts that overlaps
 * reads. The ensure methods return the arrays to be filled, growing them when too short.
 */
package mojo;

public final class Outline extends BaseObject
{

    /**
     * Number of entries of indices in use, which can be fewer than its length.
     */
    int vertexCount;
    private int indices[];
    private int coords[];

    final int[] ensureIndices(int i)
    {
        // An existing array is reused, uncleared, when it is long enough, so it may hold old
        // values past the part being written.
        if(indices == null || indices.length < i)
            indices = new int[i];
        return indices;
    }

    final int[] ensureCoords(int i)
    {
        if(coords == null || coords.length < i)
            coords = new int[i];
        return coords;
    }

    public static boolean overlaps(Outline shapeA, Outline shapeB)
    {
        boolean overlaps = false;
        int count1 = shapeA.vertexCount;
        // A shape with no parts never overlaps anything.
        if(count1 == 0) return false;
        int count2 = shapeB.vertexCount;
        if(count2 == 0) return false;
        int indices1[] = shapeA.indices;
        int indices2[] = shapeB.indices;
        int coords1[] = shapeA.coords;
        int coords2[] = shapeB.coords;

        // for each polygon in shapeA
        for(int pi1 = 0; pi1 < count1; pi1++) {
            // for each polygon in shapeB
            for(int pi2 = 0; pi2 < count2; pi2++) {

                // For example an entry of 0x05000010 describes 5 points whose data starts at
                // coords[16].
                int vertex1 = indices1[pi1], partCount1 = vertex1 >> 24 & 255, partStart1 = vertex1 & 0xffffff;
                int vertex2 = indices2[pi2], partCount2 = vertex2 >> 24 & 255, partStart2 = vertex2 & 0xffffff;

                int index = partStart1;
                int minx1 = coords1[index++];
                int miny1 = coords1[index++];
                int maxx1 = coords1[index++];
                int maxy1 = coords1[index++];
                // read bounding rectangle of part2
                index = partStart2;
                int minx2 = coords2[index++];
                int miny2 = coords2[index++];
                int maxx2 = coords2[index++];
                int maxy2 = coords2[index++];
                // if the bounding rectangles overlap
                boolean contains = maxx2 >= minx1 && minx2 <= maxx1 && maxy2 >= miny1 && miny2 <= maxy1;

                if(contains) {
                    // check whether there are segment intersections; the points follow the four bounding values
                    index = partStart1 + 4;
                    int prevx1 = coords1[index++];
                    int prevy1 = coords1[index++];
                    boolean intersection = false;
                    for(int p = 1; p < partCount1; p++) {
                        int px1 = coords1[index++];
                        int py1 = coords1[index++];
                        // Skips segments lying wholly left, right, above or below part2's box;
                        // they cannot touch part2.
                        if((prevx1 > maxx2 && px1 > maxx2) || (prevx1 < minx2 && px1 < minx2) || (prevy1 > maxy2 && py1 > maxy2) || (prevy1 < miny2 && py1 < miny2)) {
                            prevx1 = px1;
                            prevy1 = py1;
                            continue;
                        }
                        int dx = prevx1 - px1;
                        int dy = py1 - prevy1;
                        // dy*x + dx*y + cp is zero on the line through prev and p, and its sign
                        // tells which side of that line a point lies on.
                        int cp = px1 * prevy1 - prevx1 * py1;
                        int s1 = dy * minx2 + dx * miny2 + cp;
                        int s2 = dy * maxx2 + dx * miny2 + cp;
                        int s3 = dy * maxx2 + dx * maxy2 + cp;
                        int s4 = dy * minx2 + dx * maxy2 + cp;
                        // the segment's line separates the corners of part2's bounding rectangle
                        intersection = (s1 & s2 & s3 & s4) >= 0 && (s1 | s2 | s3 | s4) <= 0;
                        // An AND of four ints is negative only when all are negative, and an OR is
                        // positive only when none is; the test therefore holds when the corners
                        // lie on both sides of the line or all on it.
                        if(!intersection) {
                            prevx1 = px1;
                            prevy1 = py1;
                            continue;
                        }
                        // part2 is walked with its own index; index stays on part1's points.
                        int index2 = partStart2 + 4;
                        int cx2 = coords2[index2++];
                        int cy2 = coords2[index2++];
                        for(int p2 = 1; p2 < partCount2; p2++) {
                            int cx21 = coords2[index2++];
                            int cy21 = coords2[index2++];
                            // The first crossing found settles the pair, so the search stops
                            // there.
                            if(segmentsIntersect(prevx1, prevy1, px1, py1, cx2, cy2, cx21, cy21)) {
                                overlaps = true;
                                break;
                            }
                            cx2 = cx21;
                            cy2 = cy21;
                        }

                        if(!overlaps) {
                            prevx1 = px1;
                            prevy1 = py1;
                            continue;
                        }
                        // Leaves part1's segment loop once an overlap is found.
                        break;
                    }

                    // With no crossing found, the loop ran to its end, so prevx1 and prevy1 now
                    // hold part1's last point.
                    if(!overlaps) {
                        // check whether a point of part1 is inside part2
                        if(minx1 >= minx2 && maxx1 <= maxx2 && miny1 >= miny2 && maxy1 <= maxy2)
                            overlaps = isPointInside(coords2, partStart2 + 4, partCount2, prevx1, prevy1);
                        // check whether the first point of part2 is inside part1
                        else
                        if(minx2 >= minx1 && maxx2 <= maxx1 && miny2 >= miny1 && maxy2 <= maxy1)
                            overlaps = isPointInside(coords1, partStart1 + 4, partCount1, coords2[partStart2 + 4], coords2[partStart2 + 5]);
                    }
                }

                // Returns at the first overlapping pair of parts; later pairs are not examined.
                if(overlaps)
                    return true;
            }

        }

        return overlaps;
    }

    /**
     * Ray casting: counts the segments crossed by a horizontal ray from the point going right.
     */
    private static boolean isPointInside(int polygon[], int start, int partCount, int posx, int posy)
    {
        int count = 0;
        // The ray is a segment ending 16000 units to the right, so edges beyond that distance are
        // not counted.
        int endx = posx + 16000;
        int index = start;
        int prevx = polygon[index++];
        int prevy = polygon[index++];
        // Only consecutive points are joined; the last point is not joined back to the first.
        for(int p = 1; p < partCount; p++) {
            int px = polygon[index++];
            int py = polygon[index++];
            if(segmentsIntersect(posx, posy, endx, posy, prevx, prevy, px, py))
                count++;
            prevx = px;
            prevy = py;
        }

        // An odd crossing count means inside: one crossing is inside, two is outside.
        int cond = count & 1;
        return cond != 0;
    }

    private static boolean segmentsIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4)
    {
        int d1x = x2 - x1;
        int d2x = x3 - x4;
        int d1y = y2 - y1;
        int d2y = y3 - y4;
        int rx = x1 - x3;
        int ry = y1 - y3;
        // A zero determinant means parallel or collinear segments, which are reported as not
        // intersecting even when they overlap.
        int d = d1y * d2x - d1x * d2y;
        if(d == 0)
            return false;
        // both parameters must share the sign of d and not exceed its magnitude
        int dsign = d >> 31;
        // Sign-mask absolute value: for d = -6, dsign is -1, d ^ -1 is 5, and 5 - (-1) is 6.
        int dabs = (d ^ dsign) - dsign;
        int i = d2y * rx - d2x * ry;
        int iabs = i >> 31;
        // Example: (0,0)-(2,0) against (1,-1)-(1,1) gives d = 4 and both numerators 2, i.e.
        // parameters 0.5, so the segments intersect. Endpoints touching count as intersecting.
        if(iabs != dsign || (iabs = (i ^ iabs) - iabs) > dabs)
            return false;
        i = d1x * ry - d1y * rx;
        iabs = i >> 31;
        if(iabs != dsign || (iabs = (i ^ iabs) - iabs) > dabs)
            return false;
        else
            return true;
    }

    static
    {
        new Rect();
    }
}
