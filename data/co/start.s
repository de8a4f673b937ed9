`0,1
2/m1.pak
3/m1.s
