# the room's toy places: x y in komnata.png
[1]
item0 75 70
item1 135 65
item2 190 80
item3 60 120
item4 180 125
item5 95 165
item6 150 170
item7 200 175
