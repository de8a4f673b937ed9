4/m2.map,/t1.png,/bg1.png
7slime,4,d,8,3,0,1,0,/fight.s
S1,6,10,1,1
A8,17
1
