/* A tiny made-up model, the input that AnalysisClient.main sends. */
int lower_rate_interval = 1000;
int av_delay = 150;
