# the playground's 3x3 places (4, the middle, stays empty): x y in ploshadka.png
[1]
den0 70 75
den1 128 75
den2 186 75
den3 70 120
den4 128 120
den5 186 120
den6 70 165
den7 128 165
den8 186 165
