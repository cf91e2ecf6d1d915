/* Stand-in for the E57 native library (lib/e57/libE57Java.dylib), which is not to be had. The file, in native byte
 * order: the scan's translation (3 doubles), its rotation quaternion (4 doubles x y z w; all zero for none), then
 * records of 3 doubles (x y z), 3 colour bytes (r g b) and 1 float intensity. getPointData hands back the next block
 * in arrays it allocates, which freeMemory frees. */
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define BLOCK 10000
#define HEADER_SIZE (7 * sizeof(double))
#define RECORD_SIZE (3 * sizeof(double) + 3 + sizeof(float))

static FILE *file;
static double translation[3];
static double rotation[4];
static int64_t remaining;

void closeFile(void) {
	if (file) {
		fclose(file);
		file = NULL;
	}
	remaining = 0;
}

/* The number of points */
int64_t openFile(const char *path) {
	closeFile();
	file = fopen(path, "rb");
	if (!file || fread(translation, sizeof(double), 3, file) != 3 || fread(rotation, sizeof(double), 4, file) != 4) {
		closeFile();
		return 0;
	}
	fseek(file, 0, SEEK_END);
	remaining = (ftell(file) - HEADER_SIZE) / RECORD_SIZE;
	fseek(file, HEADER_SIZE, SEEK_SET);
	return remaining;
}

static void *copyOf(const void *data, size_t size) {
	void *copy = malloc(size);
	memcpy(copy, data, size);
	return copy;
}

/* The next block of points; returns how many it holds */
int getPointData(double **points, uint8_t **colour, float **intensity, double **scanTranslation, double **scanRotation) {
	int count = remaining < BLOCK ? (int) remaining : BLOCK;
	*points = malloc(count * 3 * sizeof(double) + 1);
	*colour = malloc(count * 3 + 1);
	*intensity = malloc(count * sizeof(float) + 1);
	*scanTranslation = copyOf(translation, sizeof(translation));
	*scanRotation = copyOf(rotation, sizeof(rotation));
	for (int i = 0; i < count; i++) {
		if (fread(*points + i * 3, sizeof(double), 3, file) != 3 || fread(*colour + i * 3, 1, 3, file) != 3
				|| fread(*intensity + i, sizeof(float), 1, file) != 1) {
			count = i;
		}
	}
	remaining -= count;
	return count;
}

void freeMemory(void *points, void *colour, void *intensity, void *scanTranslation, void *scanRotation) {
	free(points);
	free(colour);
	free(intensity);
	free(scanTranslation);
	free(scanRotation);
}
