int pacemaker2_paces(int ms_since_beat, int sensed);

/* VVI: ventricle paced, ventricle sensed, pacing inhibited */
int vvi_paces(int ms_since_v, int v_sensed) {
	return pacemaker2_paces(ms_since_v, v_sensed);
}
