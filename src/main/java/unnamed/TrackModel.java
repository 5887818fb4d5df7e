package unnamed;

/**
 * Holds the data and logic that represent a racing track, including loading the data from files.
 */
public final class TrackModel extends TrackBase {

    public long roadWidth;
    public long sideWidth;
    public long sideAngle;
    public long sideScale = 0L;
    public long sideAttack;
    public long sideAttackMin;
    public int defaultSurface;
    private static Vec3 scratchPoint = new Vec3();
    public boolean pointToPoint;

    public long[] surface1Points = null;
    public long[] surface2Points = null;
    public long[] lightLine1Points = null;
    public long[] lightLine2Points = null;
    public long[] showLinePoints = null;
    public long[] indicatorPoints = null;

    private Vec3 tmpPointA = new Vec3();
    private Vec3 tmpPointB = new Vec3();
    public Vec3 sampledPoint = new Vec3();

    // Cached segment from the last lookup and its distance range
    private int lastSegment;
    private long segmentStart;
    private long segmentEnd;

    private static Vec3 scratchMid = new Vec3();

    public TrackModel(GameContext context) {
        super(context);
    }

    public final void loadSettings(Renderer renderer, TrackConfig config) {
        renderer.moveSpeed = config.getInt("moveSpd");
        renderer.location = config.getInt("loc");
        renderer.srFactor = config.getInt("srfactor");
        // -911 is treated as unset and replaced by a default, here and for the settings below.
        if (renderer.srFactor == -911) {
            renderer.srFactor = -128;
        }
        renderer.srOffset = config.getInt("srOffse");
        if (renderer.srOffset == -911) {
            renderer.srOffset = 20;
        }
        renderer.srMax = config.getInt("srmax");
        if (renderer.srMax == -911) {
            renderer.srMax = 48;
        }
        renderer.srMin = config.getInt("srmin");
        if (renderer.srMin == -911) {
            renderer.srMin = -48;
        }
        String skyName;
        if ((skyName = config.getString("skyfn")) != null) { //Skyname
            Renderer.setSky(new StringBuffer().append("/").append(skyName).append(".png").toString());
        }
        renderer.bgColor = config.getInt("bgcolor"); //Background Color
        if (renderer.bgColor == -911) {
            renderer.bgColor = -1;
        }
        // Integer division runs before the doubling, so a roadwidth of 105 gives 10, and so does
        // 119.
        roadWidth = config.getLong("roadwidth") / 20L * 2L;
        sideWidth = config.getLong("sidewidth") / 20L;
        sideAngle = config.getLong("sideangle");
        if (sideAngle == -911L) {
            sideAngle = 0L;
        }
        // Must follow the -911 check above so the cosine is taken of the defaulted angle.
        sideScale = MathUtil.cosFixed(sideAngle);
        sideAttack = config.getLong("sideatt");
        sideAttackMin = config.getLong("sideattmin");
        defaultSurface = config.getInt("defsur");
        if (defaultSurface == -911) {
            defaultSurface = 0;
        }
        int p2p;
        // When p2p is -911, pointToPoint keeps its current value. loadPoints reads it, so this
        // method has to run first.
        if ((p2p = config.getInt("p2p")) != -911) {
            pointToPoint = p2p != 0;
        }
        renderer.trackScale = config.getInt("trackscale");
        if (renderer.trackScale == -911) {
            renderer.trackScale = 100;
        }
        System.gc();
    }
    
    /** Track points, three shorts (x, y, z) per point. */
    public short[] points;
    
    /** Distance along the track at each point. */
    public long[] distances;
    
    /** Point at the index in fixed point, returned in a shared instance. */
    public final Vec3 pointAt(int index) {
        // Returns one static instance that the next call overwrites, so callers holding two points
        // must copy the first. The shift turns whole units into 20-bit fixed point: 3 becomes
        // 3145728.
        scratchPoint.set((long)points[index * 3 + 0] << 20, (long)points[index * 3 + 1] << 20, (long)points[index * 3 + 2] << 20);
        return scratchPoint;
    }

    public final long pointX(int index) {
        return (long)points[index * 3 + 0] << 20;
    }

    public final long pointY(int index) {
        return (long)points[index * 3 + 1] << 20;
    }

    public final long pointZ(int index) {
        return (long)points[index * 3 + 2] << 20;
    }

    private static int readInt(byte[] data, int offset) {
        // Little-endian 32-bit read: the byte at offset is the least significant.
        return (data[offset + 0] & 0xff) << 0
                | (data[offset + 1] & 0xff) << 8
                | (data[offset + 2] & 0xff) << 16
                | (data[offset + 3] & 0xff) << 24;
    }

    private static int readShort(byte[] data, int offset) {
        // Little-endian 16-bit read, sign-extended through the short cast, so bytes 0xFF 0xFF give
        // -1.
        return (short) ((data[offset + 0] & 0xff) << 0 | (data[offset + 1] & 0xff) << 8);
    }
    
    public final void loadPoints(TrackConfig config) {
    	/*
    	 * Loads the track points and accumulates the distance along the track.
    	 *
    	 * Conversion to fixed point:
    	 * (x = x << 20)
    	 */
    	
        short[] lines = config.getShorts("lines");
        points = new short[lines.length];
        // One distance per point. distances[0] stays 0, and each later entry is trackLength after
        // adding the segment that ends at that point.
        distances = new long[lines.length / 3];
        int pointIndex = 0;
        for (int srcIndex = 0; srcIndex < lines.length; srcIndex += 3) {
            points[pointIndex * 3 + 0] = lines[srcIndex + 0];
            points[pointIndex * 3 + 1] = lines[srcIndex + 1];
            points[pointIndex * 3 + 2] = lines[srcIndex + 2];
            if (pointIndex >= 1) {
            	// Both points are copied because pointAt returns the same shared instance.
            	long segLen = new Vec3(pointAt(pointIndex - 1)).distanceTo(new Vec3(pointAt(pointIndex)));
                trackLength += segLen;
                distances[pointIndex] = trackLength;
            }
            pointIndex++;
        }
        Vec3 start = new Vec3(pointAt(0));
        Vec3 end = new Vec3(pointAt(points.length / 3 - 1));
        // The gap between the last and first point is added for point-to-point tracks and
        // subtracted otherwise.
        if (pointToPoint) {
        	trackLength += start.distanceTo(end);
        } else {
        	trackLength -= start.distanceTo(end);
        }
        // Threshold used by isWithinHalfLap.
        halfLength = trackLength / 2L;
    }

    /**
     * Loads the sample-point data of the surfaces, light lines, show line and indicator.
     */
    public final void loadSurfaces(TrackConfig config) {
        // Each section is moved out of loadedPoints/loadedTypes, which are then cleared, so the
        // public fields hold the only references. A missing key or unreadable file leaves both
        // fields null. loadPoints must run first, since loadSection projects onto the track.
        loadSection(config, "surface1");
        surface1Points = loadedPoints;
        surface1Types = loadedTypes;
        loadedPoints = null;
        loadedTypes = null;
        
        loadSection(config, "surface2");
        surface2Points = loadedPoints;
        surface2Types = loadedTypes;
        loadedPoints = null;
        loadedTypes = null;

        loadSection(config, "lightline1");
        lightLine1Points = loadedPoints;
        lightLine1Types = loadedTypes;
        loadedPoints = null;
        loadedTypes = null;
        
        loadSection(config, "lightline2");
        lightLine2Points = loadedPoints;
        lightLine2Types = loadedTypes;
        loadedPoints = null;
        loadedTypes = null;
        
        loadSection(config, "showline");
        showLinePoints = loadedPoints;
        showLineTypes = loadedTypes;
        loadedPoints = null;
        loadedTypes = null;
        
        loadSection(config, "indicator");
        indicatorPoints = loadedPoints;
        indicatorTypes = loadedTypes;
        loadedPoints = null;
        loadedTypes = null;
    }

    /**
     * Loads the sample points of the file named under the given key
     * into loadedPoints (track positions) and loadedTypes.
     */
    private void loadSection(TrackConfig config, String sectionKey) {
        //Reset Loaded Data
        loadedPoints = null;
        loadedTypes = null;

        // Get the configured name of the file
        String fileName;
        if ((fileName = config.getString(sectionKey)) != null) {
            byte[] data;
            
            //Attempt to load the file as a byte array
            if ((data = ResourceLoader.loadBytes(new StringBuffer().append("/").append(fileName).toString())) == null) {
                //The file could not be loaded
                return; 
            }
            
            int offset = 0;
            int hintSegment = 0;
            
            //Read surface point count from data
            offset += 4;
            // The first four bytes are skipped. The count is the little-endian int at offset 4,
            // followed by count records of three signed shorts (x, height, z), 6 bytes each. Data
            // shorter than 8 + 6 * count throws.
            int count = readInt(data, 4);
            offset += 4;
            hintSegment = 0;
            loadedPoints = new long[count];
            loadedTypes = new byte[count];
            for (int n = 0; n < count; n++) {
                long px;
                //Saved as a short, but converted to long
                px = readShort(data, offset);
                offset += 2;
                long height;
                height = readShort(data, offset);
                offset += 2;
                long pz;
                pz = readShort(data, offset);
                offset += 2;
                byte type;
                // Type is height / 100 clamped to 0..20: 250 gives 2, 2500 gives 20 and -150 gives
                // 0.
                if ((type = (byte) (height / 100L)) < 0) {
                    type = 0;
                }
                if (type > 20) {
                    type = 20;
                }
                loadedTypes[n] = type;
                // Each point's segment is the search start for the next one, so points stored in
                // track order stay on the local search. projectOntoTrack also resets the
                // findSegment cache.
                hintSegment = findNearestSegment(px << 20, pz << 20, hintSegment);
                loadedPoints[n] = projectOntoTrack(px << 20, pz << 20, hintSegment);
            }
        }
    }

    private long[] loadedPoints;
    private byte[] loadedTypes;

    /**
     * Walks from start over ascending values. Going forward, it stops at the first value not below
     * target and returns the index before it. Going back, it stops at the first value not above
     * target, or at 0. Returns -1 for null.
     */
    public final int findIndex(long[] values, long target, int start) {
        if (values != null) {
            long value = values[start];
            if (target > value) {
                while (target > value && start < values.length - 1) {
                    start++;
                    value = values[start];
                }
                return (start - 1) % values.length;
            } else {
                while (target < value && start > 0) {
                    start--;
                    value = values[start];
                }
            }
            return start % values.length;
        }
        return -1;
    }
    /**
     * Sample-point types for the 2nd light line
     */
    public byte[] lightLine2Types = null;
    /**
     * Sample-point types for the first surface
     */
    public byte[] surface1Types = null;
    public byte[] surface2Types = null;
    /**
     * Sample-point types for the 1st light line
     */
    public byte[] lightLine1Types = null;
    public byte[] showLineTypes = null;
    public byte[] indicatorTypes = null;

    public final int typeAt(byte[] types, int index) {
    	/*
    	 * Gets the sample type for a point index, or -1 without data.
    	 */
    	
        if (types != null) {
            // The index is not range-checked; -1 only means there is no data.
            return types[index];
        }
        return -1;
    }

    /** 
     * Checks if the distance from posB forward to posA, wrapped around the track,
     * is less than half the track length (field halfLength).
     */
    public final boolean isWithinHalfLap(long posA, long posB) {
        // Adding trackLength once keeps the remainder non-negative for posA - posB down to
        // -trackLength. With trackLength 1000 and halfLength 500, posA 100 and posB 900 give 200,
        // so the result is true. A trackLength of 0 throws ArithmeticException.
        if ((posA - posB + trackLength) % trackLength < halfLength) {
            return true;
        }
        return false;
    }

    public long trackLength;
    public long halfLength;
    private int[] boundaryIndices;
    private long[] boundaryValues;

    public final int computeBoundaries() {
    	/*
    	 * Splits the track into curve sections by corner radius and records
    	 * the start/end point indices and a radius value for each section.
    	 */
    	
        int pointCount;
        long radius;
        
        //Initialize 2 arrays - a long and an int.
        int[] indices = new int[(pointCount = points.length / 3) * 2];
        long[] values = new long[pointCount];
        
        int indexCount = 0;
        int valueCount = 0;
        // 6291456000 is 6000 << 20. A radius with magnitude at or above it counts as straight, so
        // prevRadius starts as if the track began on a straight.
        long prevRadius = 6291456000L;
        int runCount = 0;
        long runSum = 0L;
        
        for (int idx = 1; idx < pointCount - 1; idx++) {
            if (Math.abs(radius = computeCornerRadius(new Vec3(pointAt(idx - 1)), new Vec3(pointAt(idx)), new Vec3(pointAt(idx + 1)))) >= 6291456000L) {
                // Leaving a curve closes the section at this point and records its value.
                if (Math.abs(prevRadius) < 6291456000L) {
                    indices[indexCount++] = idx;
                    values[valueCount++] = runSum / runCount;
                }
            } else if (Math.abs(prevRadius) >= 6291456000L) {
                // Entering a curve opens the section at the previous point.
                indices[indexCount++] = idx - 1;
                runCount = 1;
                runSum = radius;
            } else if (Long.signum(prevRadius) * Long.signum(radius) < 0) {
                indices[indexCount++] = idx;
                values[valueCount++] = runSum / runCount;
                // Forcing the straight value makes the next point open a new section at this
                // index, so the two sections share the point.
                radius = 6291456000L;
            } else {
                runSum += radius;
                runCount++;
            }
            prevRadius = radius;
        }
        
        // Trimmed copies; buildPointSides consumes and then clears these fields.
        boundaryIndices = new int[indexCount];
        for (int idx = 0; idx < indexCount; idx++) {
            boundaryIndices[idx] = indices[idx];
        }
        
        boundaryValues = new long[valueCount];
        for (int n = 0; n < valueCount; n++) {
            boundaryValues[n] = values[n];
        }
        
        indices = null;
        values = null;
        System.gc();
        
        return indexCount;
    }
    
    /** 
     * Side of the curve for each point
     * (-1 or 1 inside a curve section, 0 otherwise)
     * */
    public byte[] pointSides;

    /** 
     * Calculates which side each point is on
    */
    public final void buildPointSides() {
        boolean sameBend = false;
        long valueA;
        long valueB;
        
        //Join adjacent sections that touch and bend to the same side
        //e.g. check if they're both < 0 or both > 0 [doesn't include =0]
        for (int index = 0; index < boundaryIndices.length / 2 - 1; index++) {
            sameBend = false;
            int endIndex = boundaryIndices[index * 2 + 1];
            valueA = boundaryValues[index];
            int next = index + 1;
            int nextStart = boundaryIndices[next * 2 + 0];
            valueB = boundaryValues[next];
            
            if (endIndex == nextStart) {
                if ((valueA < 0L && valueB < 0L) || (valueA > 0L && valueB > 0L)) {
                    sameBend = true;
                }
            }
            // Marking the shared end and start with -1 makes the scan below read past them,
            // joining both sections into one run.
            if (sameBend) {
                boundaryIndices[index * 2 + 1] = -1;
                boundaryIndices[next * 2 + 0] = -1;
            }
        }
        
        pointSides = new byte[points.length / 3];
        for (int index = 0; index < pointSides.length; index++) {
            pointSides[index] = 0;
        }
        
        int index = 0;
        while (index < boundaryIndices.length - 1) {
            // A joined run takes the value of its first section.
            long runValue = boundaryValues[index / 2];
            int runStart = boundaryIndices[index++];
            int runEnd = -1;
            // Skips -1 markers until the real end of the run.
            for (; runEnd < 0; runEnd = boundaryIndices[index++]) {
                ;
            }
            // Points from runStart up to, but not including, runEnd get the sign of the value; all
            // others stay 0.
            for (int idx = runStart; idx < runEnd; idx++) {
                if (runValue < 0L) {
                    pointSides[idx] = -1;
                }
                if (runValue > 0L) {
                    pointSides[idx] = 1;
                }
            }
        }
        
        boundaryValues = null;
        boundaryIndices = null;
        System.gc();
    }


    /** 
     * Track positions of the grid entries
    */
    public long[] gridPositions;
    /** 
     * Side offsets of the grid entries
    */
    public long[] gridOffsets;

    /** 
     * Builds the grid of track positions and, unless skipped, a random offset
     * towards the side of the curve at each position.
    */
    public final void buildGrid(long startPos, boolean skipOffsets) {
    	// 1048576 is 1 << 20, one unit in fixed point.
    	long baseOffset = (startPos / 2L - 1048576L) * 20L;
        // 2097152000 is 2000 << 20: one entry every 2000 units, plus the one at 0. A 5000-unit
        // track gives entries at 0, 2000 and 4000.
        int gridCount = (int) (trackLength / 2097152000L) + 1;
        gridPositions = new long[gridCount];
        gridOffsets = new long[gridCount];
        
        int segment = 0;
        for (int idx = 0; idx < gridCount; idx++) {
            long pos = idx * 2097152000L;
            gridPositions[idx] = pos;
            
            if (!skipOffsets) {
                // Needs pointSides from buildPointSides, and the previous segment is the search
                // hint. A side of 0 gives a zero offset, and with skipOffsets every offset stays
                // 0.
                segment = findSegment(pos, segment);
                byte side = pointSides[segment];
                long offset = baseOffset * (MathUtil.randomInt(30) + 70) / 100L * side;
                gridOffsets[idx] = offset;
            }
        }
    }

    private long computeCornerRadius(Vec3 prev, Vec3 cur, Vec3 next) {
        
        // Works in the x/z plane only; y is ignored.
        Vec2 pointA = new Vec2(prev.x, prev.z);
        Vec2 pointB = new Vec2(cur.x, cur.z);
        Vec2 pointC = new Vec2(next.x, next.z);

        Vec2 dirAB = new Vec2(pointB);
        dirAB.subtract(pointA);

        Vec2 midAB = new Vec2(pointA);
        midAB.add(pointB);
        midAB.multiply(524288L);
        Vec2 bisectorPoint = new Vec2(midAB);
        // A line through the midpoint of AB along the perpendicular of AB. The one for BC runs
        // through midBC across dirBC, and the radius comes from where the two lines meet.
        bisectorPoint.add(dirAB.perpendicular());

        Vec2 dirBC = new Vec2(pointC);
        dirBC.subtract(pointB);

        Vec2 midBC = new Vec2(pointB);
        midBC.add(pointC);
        midBC.multiply(524288L);

        Vec2 bisectorAB = new Vec2(bisectorPoint);
        bisectorAB.subtract(midAB);

        Vec2 midToMid = new Vec2(midBC);
        midToMid.subtract(midAB);

        dirBC.normalize();
        
        long dotAB = bisectorAB.dot(dirBC);
        long dotC = midToMid.dot(dirBC);
        
        // Zero means the two lines are parallel, as with three collinear points, and this check
        // prevents the division below from dividing by zero. 62914560000 is 60000 << 20, above the
        // straight threshold in computeBoundaries.
        if (dotAB == 0L) {
            return 62914560000L;
        }
        
        long dist = (dotC << 20) / dotAB;
        
        Vec2 radiusVector = new Vec2(bisectorAB);
        radiusVector.multiply(dist);
        radiusVector.add(midAB);
        radiusVector.subtract(pointA);

        long radius = radiusVector.length();
        // The sign tells which way the corner bends; computeBoundaries splits sections where it
        // changes.
        if (dist > 0L) {
            radius = -radius;
        }
        return radius;
    }

    public final Vec3 toLocalPoint(Vec3 point) {
        tmpPointA.x = -point.z;
        tmpPointA.y = 0L;
        tmpPointA.z = point.x;
        return tmpPointA.cross(point);
    }

    public final Vec3 directionAt(long position, int hint) {
        return segmentDirection(findSegment(position, hint));
    }

    public final Vec3 segmentDirection(int index) {
    	/*
    	 * Direction vector leading to the next point.
    	 */
    	
        int nextIndex = (index + 1) % (points.length / 3);
        tmpPointB.set(pointAt(nextIndex));
        tmpPointB.subtract(pointAt(index));
        return tmpPointB;
    }

    public final Vec3 deltaBetween(long position, int segment, long distance) {
        Vec3 start = interpolatePosition(position, segment);
        // interpolatePosition and locatePosition share scratchMid, so the start is copied into
        // sampledPoint and the locals before the second call overwrites it.
        sampledPoint.set(start);
        
        long x0 = start.x;
        long y0 = start.y;
        long z0 = start.z;
        Vec3 end = locatePosition(position + distance, segment);
        
        long x1 = end.x;
        long y1 = end.y;
        long z1 = end.z;
        
        tmpPointB.x = x1 - x0;
        tmpPointB.y = y1 - y0;
        tmpPointB.z = z1 - z0;
        
        return tmpPointB;
    }

    public final int findSegment(long position, int hint) {
    	/*
    	 * Finds the segment containing the position, starting the search at the hint.
    	 */
    	
        long wrapped;
        // Valid for positions down to -trackLength, giving a result in [0, trackLength).
        wrapped = (position + trackLength) % trackLength;
        // On a cache hit the hint is ignored.
        if (wrapped >= segmentStart && wrapped < segmentEnd) {
            hint = lastSegment;
        } else {
        	//Check hint value
            if (points.length / 3 - 1 <= hint) {
                hint = points.length / 3 - 2;
            }
            if (hint < 0) {
                hint = 0;
            }
            long startDist;
            if ((startDist = distances[hint]) <= wrapped) {
                boolean advance;
                do {
                    if (hint >= distances.length - 2) {
                        break;
                    }
                    // The strict > keeps a position exactly at the next distance in this segment.
                    if (advance = wrapped > distances[hint + 1]) {
                        hint++;
                    }
                } while (advance);
            } else {
                // Steps back only while the position lies more than one unit (1 << 20) before the
                // segment start.
                while (startDist - 1048576L > wrapped && hint > 0) {
                	startDist = distances[--hint];
                }
            }
            // projectOntoTrack writes the same cache.
            lastSegment = hint;
            segmentStart = distances[lastSegment];
            segmentEnd = distances[lastSegment + 1];
        }
        return hint;
    }

    /**
     * Gets the point at a track position
     */
    public final Vec3 locatePosition(long position, int hint) {
        currentSegment = findSegment(position, hint); //Use the hint to find a segment.
        return interpolatePosition(position, currentSegment); //Get the point that's at the specified position.
    }

    private int currentSegment = 0;

    /**
     * Gets a position's location on the given track segment
     */
    public final Vec3 interpolatePosition(long position, int segment) {
        this.currentSegment = segment; //Segment for this position.
        long wrapped = (position + trackLength) % trackLength; //Wrap the position around the track.
        long segLen = distances[this.currentSegment + 1] - distances[this.currentSegment]; //Length of the segment.
        // Shift binds looser than minus, so this is (wrapped - start) << 20, divided by segLen.
        // Start 1000, end 1400 and wrapped 1100 give t = 262144, a quarter. A zero-length segment
        // throws.
        long t = (wrapped - distances[this.currentSegment] << 20) / segLen; //Fraction of the segment.
        
        return interpolatePoint(this.currentSegment, t);
    }

    public final Vec2 normalAt(long position, int hint) {
        return segmentNormal(findSegment(position, hint));
    }

    private Vec2 tmpNormal = new Vec2();
    private static Vec2 tmpOffset = new Vec2();

    public final Vec2 segmentNormal(int index) {
        int next;
        // Past the last point, the segment wraps to point 0.
        if ((next = index + 1) >= points.length / 3) {
            next = 0;
        }
        tmpNormal.set(pointX(next) - pointX(index), pointZ(next) - pointZ(index));
        // Perpendicular of the segment in x/z, where Vec2.y holds world z. Returned in the shared
        // tmpNormal.
        tmpNormal.set(tmpNormal.perpendicular());
        return tmpNormal;
    }
    /**
     * Gets the point at a track position, moved sideways by the offset
     */
    public final Vec3 offsetPointOnTrack(long position, long offset, int hint) {
        Vec2 normal = normalAt(position, hint);
        // The second findSegment with the same position hits the cache. The returned point is the
        // shared scratchMid, changed in place.
        Vec3 point = locatePosition(position, hint);
        normal.scale(offset);
        point.x += normal.x;
        point.z += normal.y;
        return point;
    }

    public final Vec3 offsetPointAtIndex(long position, long offset, int segment) {
        Vec2 normal = segmentNormal(segment);
        Vec3 point = interpolatePosition(position, segment);
        normal.scale(offset);
        point.x += normal.x;
        point.z += normal.y;
        return point;
    }
    
    private static Vec2 tmpDelta = new Vec2();

    public final long projectOntoTrack(long x, long z, int hint) {
    	/*
    	 * Projects a point onto the nearest segment and returns its track position.
    	 */
        
        int nearest;
        
        nearest = findNearestSegment(x, z, hint);
        lastSegment = nearest;
        segmentStart = distances[nearest];
        segmentEnd = distances[nearest + 1];
        
        long dxSeg = pointX(nearest + 1) - pointX(nearest);
        long dzSeg = pointZ(nearest + 1) - pointZ(nearest);
        tmpOffset.set(x - pointX(nearest), z - pointZ(nearest));
        
        long segLen;
        // A zero-length segment has no direction to project on, so its end distance is returned.
        if ((segLen = distances[nearest + 1] - distances[nearest]) == 0L) {
            return distances[nearest + 1];
        }
        
        // 2^40 / segLen makes dxSeg * invLen >> 20 the unit direction in fixed point. For a
        // 10-unit segment along x, invLen is 104857 and the product is about 1 << 20, so an offset
        // of 3 units along x projects to about 3 << 20.
        long invLen = (1L << 40) / segLen;
        
        if (tmpOffset.length() == 0L) {
            return distances[nearest];
        }
        
        // Not clamped: the result can fall before the segment or beyond its end.
        long along = ((dxSeg * invLen >> 20) * tmpOffset.x >> 20) + ((dzSeg * invLen >> 20) * tmpOffset.y >> 20);
        // Point-to-point positions are left unwrapped, while loops wrap into [0, trackLength).
        if (pointToPoint) {
            return distances[nearest] + along;
        }
        return (distances[nearest] + along + trackLength) % trackLength;
        
    }
    
    /** Point at fraction t (fixed point) between the point at the index and the next one. */
    private Vec3 interpolatePoint(int index, long t) {
        // Uses index + 1 without wrapping. The result is the shared static scratchMid.
        scratchMid.x = pointX(index) + ((pointX(index + 1) - pointX(index)) * t >> 20);
        scratchMid.y = pointY(index) + ((pointY(index + 1) - pointY(index)) * t >> 20);
        scratchMid.z = pointZ(index) + ((pointZ(index + 1) - pointZ(index)) * t >> 20);
        return scratchMid;
    }
    
    public final long segmentDistance(long x, long z, int i) {
    	return signedSegmentDistance(x, z, pointX(i + 0), pointZ(i + 0), pointX(i + 1), pointZ(i + 1));
    }

    private int findNearestSegment(long x, long z, int hint) {
        boolean shouldSearch = false;

        long halfSeg = (distances[hint + 1] - distances[hint]) / 2;

        tmpDelta.set((pointX(hint + 1) + pointX(hint)) / 2 - x, (pointZ(hint + 1) + pointZ(hint)) / 2 - z);

        // 2097152000 is 2000 << 20. A point farther than that, plus half the hint segment's
        // length, from the segment's midpoint triggers a full scan.
        if (tmpDelta.length() > halfSeg + 2097152000L) {
            shouldSearch = true;
        }

        // Far from the hint segment: search all segments
        if (shouldSearch) {
            return findNearestSegmentBrute(x, z);
        }

        int start = hint;
        long bestDist = pointSegmentDistance(x, z, pointX(start), pointZ(start), pointX(start + 1), pointZ(start + 1));

        // Moves forward while each next segment is nearer, then backward from the hint, both
        // wrapping around the track. It stops at the first segment that is not nearer.
        try {
            boolean movedFwd;
            int forward = start + 1;
            do {
                if (forward >= points.length / 3 - 1) {
                    forward = 0;
                }
                long candidate;
                if ((movedFwd = (candidate = pointSegmentDistance(x, z, pointX(forward), pointZ(forward), pointX(forward + 1), pointZ(forward + 1))) < bestDist)) {
                    bestDist = candidate;
                    hint = forward;
                    forward++;
                }
            } while (movedFwd);

            boolean movedBack;
            int backward = start - 1;
            do {
                if (backward < 0) {
                    backward = points.length / 3 - 2;
                }
                long candidate;
                if ((movedBack = (candidate = pointSegmentDistance(x, z, pointX(backward), pointZ(backward), pointX(backward + 1), pointZ(backward + 1))) < bestDist)) {
                    bestDist = candidate;
                    hint = backward;
                    backward--;
                }
            } while (movedBack);
        } catch (Exception e) {
            // nothing
        }
        // Any exception during the walk leaves the best segment found so far.
        return hint;
    }

    private int findNearestSegmentBrute(long x, long z) {
        int best = -1;
        // 214748364800 is 204800 << 20. Returns -1 when no segment is nearer than that or the
        // track has fewer than two points.
        long bestDist = 214748364800L;
        for (int seg = 0; seg < points.length / 3 - 1; seg++) {
        	long dist;
            if ((dist = pointSegmentDistance(x, z, pointX(seg), pointZ(seg), pointX(seg + 1), pointZ(seg + 1))) < bestDist) {
                bestDist = dist;
                best = seg;
            }
        }
        return best;
    }
	
    private static Vec2 tmpSegA = new Vec2();
    private static Vec2 tmpSegB = new Vec2();
    /**
     * Compute distance from `point` to a line segment
     */
    public final long pointSegmentDistance(long px, long pz, long ax, long az, long bx, long bz) {
        //segment-local vector A
        tmpSegA.set(bx - ax, bz - az);
        //segment-local vector B
        tmpSegB.set(px - ax, pz - az);
        long segLen = tmpSegA.length();
        tmpSegA.normalize(); //direction
        
        long dot;
        // dot is the projection length along AB. A negative dot means the point is before A, and
        // one larger than segLen means it is past B; both cases use the distance to that endpoint.
        if ((dot = tmpSegA.dot(tmpSegB)) < 0L) {
            return tmpSegB.length();
        }
        if (dot > segLen) {
            tmpSegB.set(px - bx, pz - bz);
            return tmpSegB.length();
        }
        return Math.abs(signedSegmentDistance(px, pz, ax, az, bx, bz));
    }
    
    /** Compute signed distance from `point` to the line through a segment */
    public final long signedSegmentDistance(long px, long pz, long ax, long az, long bx, long bz) {
        long cross;
        
        //segment-local vector A
        tmpSegA.set(bx - ax, bz - az);
        //segment-local vector B
        tmpSegB.set(px - ax, pz - az);
        tmpSegA.normalize(); //direction
        
        // The sign of the cross product tells which side of the line the point is on.
        cross = tmpSegA.cross(tmpSegB);
        return -cross;
    }
    
}
