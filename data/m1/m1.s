0村庄
4/m1.map,/t1.png,/bg1.png
7elder,3,d,8,12,1,1,0,/elder.s
7merchant,5,d,12,12,1,1,0,/merchant.s
7shopkeeper,5,d,4,8,1,1,0,/shopkeeper.s
7savestone,3,d,15,8,1,1,0,/save.s
A10,12
1
