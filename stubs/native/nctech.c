/* Stand-in for the NCTech iSTAR colouring library (lib/nctech/NCTechDLL), which is not to be had. init reads an r g b
 * triple (three numbers from 0 to 255, as text) from the .nctri file; process gives every point that colour and
 * leaves its intensity. */
#include <stdio.h>

static unsigned char colour[3];

int init(const char *nctri) {
	int r, g, b;
	FILE *file = fopen(nctri, "r");
	if (!file) {
		return 0;
	}
	int read = fscanf(file, "%d %d %d", &r, &g, &b) == 3;
	fclose(file);
	if (read) {
		colour[0] = (unsigned char) r;
		colour[1] = (unsigned char) g;
		colour[2] = (unsigned char) b;
	}
	return read;
}

/* results holds r g b intensity for each point */
void process(const double *points, unsigned char *results, int size, int processHDR, int saveIntensity, int saveIStar,
		int saveRangeImage) {
	for (int i = 0; i < size; i++) {
		results[i * 4] = colour[0];
		results[i * 4 + 1] = colour[1];
		results[i * 4 + 2] = colour[2];
	}
}
