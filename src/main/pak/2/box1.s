O7,1,true
O122,2,true
X宝箱
