/* findPosX(el), findPosY(el): the element's offset from the page's top left corner, in pixels */
function findPosX(el) {
	var x = 0;
	for (; el; el = el.offsetParent) x += el.offsetLeft;
	return x;
}

function findPosY(el) {
	var y = 0;
	for (; el; el = el.offsetParent) y += el.offsetTop;
	return y;
}
