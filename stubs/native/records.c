/* Stand-in for the native format libraries that read point records (not to be had): LCC and GaussForge (lib/lcc/LCC,
 * lib/lcc/GaussForge), built with -DGAUSSIAN, and LGSx and ReCap (lib/lgsx/LGSxDLL, lib/rcp/RCPLibrary), built without.
 * The file is raw records in native byte order, each 3 doubles (x y z) then the 56 floats of a gaussian splat, or
 * without GAUSSIAN the 5 bytes r g b intensity classification. Bounds are taken from the records. */
#include <float.h>
#include <stdint.h>
#include <stdio.h>

#ifdef GAUSSIAN
typedef float value_t;
#define VALUES 56
#define OPEN_FILE OpenLCCFile
#define READ_POINTS ReadPointData
#define CLOSE_FILE CloseLCCFile
#define GET_BOUNDS GetBounds
#else
typedef uint8_t value_t;
#define VALUES 5
#define OPEN_FILE openFile
#define READ_POINTS readPoints
#define CLOSE_FILE closeFile
#define GET_BOUNDS getBounds
#endif

#define RECORD_SIZE (3 * sizeof(double) + VALUES * sizeof(value_t))

static FILE *file;

void CLOSE_FILE(void) {
	if (file) {
		fclose(file);
		file = NULL;
	}
}

/* The number of records; GaussForge's callers also pass the path's length, which is not needed here */
int64_t OPEN_FILE(const char *path) {
	CLOSE_FILE();
	file = fopen(path, "rb");
	if (!file) {
		return 0;
	}
	fseek(file, 0, SEEK_END);
	int64_t count = ftell(file) / RECORD_SIZE;
	fseek(file, 0, SEEK_SET);
	return count;
}

static int readRecord(double *position, value_t *values) {
	return fread(position, sizeof(double), 3, file) == 3 && fread(values, sizeof(value_t), VALUES, file) == VALUES;
}

/* The next count records */
void READ_POINTS(double *positions, value_t *values, int count) {
	for (int i = 0; i < count && file && readRecord(positions + i * 3, values + i * VALUES); i++) {
	}
}

/* {minX, minY, minZ, maxX, maxY, maxZ} of every record */
void GET_BOUNDS(double *bounds) {
	for (int i = 0; i < 3; i++) {
		bounds[i] = DBL_MAX;
		bounds[i + 3] = -DBL_MAX;
	}
	if (!file) {
		return;
	}
	long at = ftell(file);
	double position[3];
	value_t values[VALUES];
	fseek(file, 0, SEEK_SET);
	while (readRecord(position, values)) {
		for (int i = 0; i < 3; i++) {
			bounds[i] = position[i] < bounds[i] ? position[i] : bounds[i];
			bounds[i + 3] = position[i] > bounds[i + 3] ? position[i] : bounds[i + 3];
		}
	}
	fseek(file, at, SEEK_SET);
}
