O5,1,true
O113,1,true
8五行+2
X宝箱
