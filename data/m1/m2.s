4/m2.map,/t1.png,/bg1.png
7slime,4,u,8,3,1,1,0,/fight.s
7innkeeper,3,r,4,17,1,1,0,/inn.s
7guard,3,d,12,3,1,1,0,/gate.s
S1,6,10,1,1
A8,17
1
