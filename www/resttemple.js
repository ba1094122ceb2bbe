var exec = require('cordova/exec');

exports.coolMethod = function (arg0, success, error) {
	exec(success, error, 'resttemple', 'coolMethod', [arg0]);
};
