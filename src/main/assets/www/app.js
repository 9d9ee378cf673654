body{}
