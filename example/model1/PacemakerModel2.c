int pacemaker1_paces(int ms_since_beat);

int pacemaker2_paces(int ms_since_beat, int sensed) {
	return !sensed && pacemaker1_paces(ms_since_beat);
}
