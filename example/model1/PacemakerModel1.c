extern int lower_rate_interval;

/* paces when no beat was sensed within the interval */
int pacemaker1_paces(int ms_since_beat) {
	return ms_since_beat >= lower_rate_interval;
}
