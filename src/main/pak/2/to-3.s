T/muzic/1.mid
3/m1.map,/t1.png
07,10
<3,D,7,4,false,false,/npc1.s
r去找村长谈谈。
I
