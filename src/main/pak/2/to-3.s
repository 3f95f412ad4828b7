T/muzic/1.mid
6/cun.s
