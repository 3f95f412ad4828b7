C
8丑=1
6/cun.s
