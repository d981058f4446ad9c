-- 页面标签处理入口：MustacheTemplateEngine在isUseTag为true时调用
local monitor

function setMonitor(m)
	monitor = m
end

function setPackagePath(path)
	package.path = path .. "/?.lua;" .. package.path
end

local function parse(html)
	return html
end

-- 返回处理后的页面；出错时把错误与堆栈记到monitor并返回nil
function htmlparse(html)
	local trace
	local ok, result = xpcall(function() return parse(html) end,
		function(err) trace = debug.traceback(); return err end)
	if ok then
		return result
	end
	monitor:setError(tostring(result))
	monitor:setTrace(trace)
	return nil
end
