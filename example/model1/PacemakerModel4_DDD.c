#include <assert.h>

extern int av_delay;
int vvi_paces(int ms_since_v, int v_sensed);

/* DDD: the ventricle is paced av_delay after an atrial beat */
int ddd_paces_ventricle(int ms_since_a, int v_sensed) {
	return !v_sensed && ms_since_a >= av_delay;
}

void PacemakerModel4_DDD_testModel4_DDD(void) {
	for (int ms = 0; ms <= 2000; ms += 10) {
		assert(!vvi_paces(ms, 1));
		assert(vvi_paces(ms, 0) == (ms >= 1000));
		assert(!ddd_paces_ventricle(ms, 1));
	}
}
