f0
